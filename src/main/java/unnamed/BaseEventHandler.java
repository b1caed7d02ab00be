/*
 * Abstract subtype of BaseEvent that declares no members of its own.
 */
package unnamed;

public abstract class BaseEventHandler extends BaseEvent
{
}

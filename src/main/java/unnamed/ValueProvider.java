/*
 * Single-method contract for anything that can supply a value as an untyped Object.
 */
package unnamed;

public interface ValueProvider
{
    Object getValue();
}

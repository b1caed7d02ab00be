/*
 * Holds one shared sentinel, a coroutines Symbol named NO_DECISION, compared by identity.
 */
package unnamed;

import kotlinx.coroutines.internal.Symbol;

public abstract class DecisionConstants
{

    public static final Object NO_DECISION;

    static
    {
        NO_DECISION = new Symbol("NO_DECISION");
    }
}

/*
 * Joins Listener and Callback into one type without adding methods.
 */
package unnamed;

public interface CompositeCallback extends Listener, Callback {}

/*
 * Exposes one eagerly created instance as INSTANCE and declares nothing else.
 */
package unnamed;

public final class SharedInstanceHolder {
    public static final SharedInstanceHolder INSTANCE = new SharedInstanceHolder();
}

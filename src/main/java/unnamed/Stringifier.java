/*
 * Turns a Formattable into a CharSequence; DEFAULT shares one DefaultStringifier instance.
 */
package unnamed;

public interface Stringifier
{
  public static final Stringifier DEFAULT = new DefaultStringifier();

  CharSequence format(Formattable item);
}

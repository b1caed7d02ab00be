/*
 * Holds an object and two elements supplied by the caller, plus one taken from Elements.create(),
 * exposed through TripleSource getters whose names are swapped for the first two fields.
 */
package unnamed;

public final class Triple implements TripleSource {
   public final Object left;
   public final Element key;
   public final Element right;
   public final Element extra;

   // Default-argument constructor: bit 4 of the mask drops the third argument.
   public Triple(Object left, Element key, Element right, int mask, ConstructorMarker marker) {
      // Mask 4 or 5 drops right to null; mask 3 keeps it because bit value 4 is unset.
      this(left, key, (mask & 4) != 0 ? null : right);
   }

   public Triple(Object left, Element key, Element right) {
      super();
      this.left = left;
      this.key = key;
      this.right = right;
      this.extra = Elements.create();
   }

   @Override
   public Element getLeft() {
      return this.key;
   }

   @Override
   public Object getKey() {
      return this.left;
   }

   @Override
   public Element getRight() {
      return this.right;
   }

   @Override
   public Element getExtra() {
      return this.extra;
   }
}

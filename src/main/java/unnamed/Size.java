/*
 * Holds a mutable float width and height pair, defaulting to 1x1, with exact-equality matching and
 * a WxH text form.
 */
package unnamed;

public class Size {
   public float width;
   public float height;

   public Size(float width, float height) {
      super();
      this.width = width;
      this.height = height;
   }

   /**
    * Uses exact float ==, so values that differ in their last bit do not match, and a NaN width
    * never matches.
    */
   public boolean matches(float width, float height) {
      return this.width == width && this.height == height;
   }

   public float getWidth() {
      return this.width;
   }

   public float getHeight() {
      return this.height;
   }

   public void setSize(float width, float height) {
      this.width = width;
      this.height = height;
   }

   /**
    * For example a 2 by 3 size prints as 2.0x3.0.
    */
   public String toString() {
      return this.getWidth() + "x" + this.getHeight();
   }

   public Size() {
      this(1.0F, 1.0F);
   }
}

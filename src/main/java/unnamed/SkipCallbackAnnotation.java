/*
 * Supplies a runtime instance of Retrofit's SkipCallbackExecutor annotation and a helper that adds
 * it to an annotation array; equality, hash and text follow the Annotation contract for an
 * annotation with no members.
 */
package unnamed;

import java.lang.annotation.Annotation;

import retrofit2.SkipCallbackExecutor;

public final class SkipCallbackAnnotation implements SkipCallbackExecutor {
   public static final SkipCallbackExecutor INSTANCE = new SkipCallbackAnnotation();

   // Prepends the SkipCallbackExecutor marker unless it is already present.
   public static Annotation[] withSkipMarker(Annotation[] annotations) {
      Annotation[] result;
      if (AnnotationUtils.isAnnotationPresent(annotations, SkipCallbackExecutor.class)) {
         result = annotations;
      } else {
         // For a two-element input the result has three slots: the marker at index 0, then the
         // originals at 1 and 2.
         Annotation[] extended = new Annotation[annotations.length + 1];
         extended[0] = INSTANCE;
         System.arraycopy(annotations, 0, extended, 1, annotations.length);
         result = extended;
      }

      return result;
   }

   @Override
   public Class<? extends Annotation> annotationType() {
      return SkipCallbackExecutor.class;
   }

   @Override
   public boolean equals(Object other) {
      // Any SkipCallbackExecutor counts as equal because the annotation has no members to compare.
      return other instanceof SkipCallbackExecutor;
   }

   @Override
   public int hashCode() {
      return 0;
   }

   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append('@');
      builder.append(SkipCallbackExecutor.class.getName());
      builder.append("()");
      return builder.toString();
   }
}

/*
 * Wraps a string in a span that sets one typeface on the paint, so the whole string shows in that
 * font.
 */
package unnamed

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** [text] drawn in [typeface]. */
fun applyFont(typeface: Typeface, text: String): CharSequence =
    SpannableString(text).apply {
        setSpan(object : MetricAffectingSpan() {
            override fun updateDrawState(paint: TextPaint) {
                paint.typeface = typeface
            }

            // Measuring uses the same typeface as drawing, so widths are computed for the font
            // that is drawn.
            override fun updateMeasureState(paint: TextPaint) {
                paint.typeface = typeface
            }
        }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

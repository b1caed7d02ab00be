/*
 * Starts a PrecomputedText.Params.Builder from a TextPaint so callers can adjust settings and
 * build text measurement parameters.
 */
package unnamed;

import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class TextPaintParams
{
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint textPaint)
    {
        return new PrecomputedText.Params.Builder(textPaint);
    }
}

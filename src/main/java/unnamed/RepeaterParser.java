/*
 * Reads one Lottie repeater object from a JSON stream into a Repeater. parse loops over the keys
 * while hasNext is true, matches each one against PROPERTY_KEYS with selectName, and hands the
 * value to the matching parser or skips it. It then builds the Repeater from what it collected.
 * parse never calls beginObject or endObject, so the caller must open the object before the call
 * and close it afterwards.
 */
package unnamed;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatableTransform;
import com.airbnb.lottie.model.content.Repeater;
import com.airbnb.lottie.parser.AnimatableTransformParser;
import com.airbnb.lottie.parser.AnimatableValueParser;
import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;

public abstract class RepeaterParser {
    /**
     * selectName returns each key's position in this list, so the switch cases 0 to 4 depend on
     * this order; reordering or inserting keys means renumbering the cases.
     */
    public static final JsonReader.Options PROPERTY_KEYS = JsonReader.Options.of("nm", "c", "o", "tr", "hd");

    public static Repeater parse(JsonReader reader, LottieComposition composition) throws IOException {
        // Keys missing from the JSON leave these at null or false, and the Repeater is built with
        // those defaults. A key that appears twice overwrites the earlier value.
        String name = null;
        AnimatableFloatValue copies = null;
        AnimatableFloatValue offset = null;
        AnimatableTransform transform = null;
        boolean hidden = false;

        while (reader.hasNext()) {
            switch (reader.selectName(PROPERTY_KEYS)) {
                case 0:
                    name = reader.nextString();
                    break;
                case 1:
                    copies = AnimatableValueParser.parseFloat(reader, composition, false);
                    break;
                case 2:
                    offset = AnimatableValueParser.parseFloat(reader, composition, false);
                    break;
                case 3:
                    transform = AnimatableTransformParser.parse(reader, composition);
                    break;
                case 4:
                    hidden = reader.nextBoolean();
                    break;
                default:
                    // selectName returns -1 for a key not in PROPERTY_KEYS; skipping the value
                    // moves the reader on to the next key instead of leaving it stuck on the
                    // unread value.
                    reader.skipValue();
                    break;
            }
        }

        return new Repeater(name, copies, offset, transform, hidden);
    }
}

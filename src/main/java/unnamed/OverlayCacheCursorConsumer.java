/*
 * Adapts a Firestore Consumer so that each cursor it receives goes to the static
 * SQLiteDocumentOverlayCache.e, along with six values captured at construction. The constructor
 * stores references rather than copies, so the arrays and map stay shared with whoever passed them
 * in.
 */
package unnamed;

import android.database.Cursor;

import com.google.firebase.firestore.local.SQLiteDocumentOverlayCache;
import com.google.firebase.firestore.util.BackgroundQueue;
import com.google.firebase.firestore.util.Consumer;

import java.util.Map;

public final class OverlayCacheCursorConsumer implements Consumer {
    public final SQLiteDocumentOverlayCache cache;
    public final int[] intArgs;
    public final Map map;
    public final BackgroundQueue queue;
    public final String[] firstStrings;
    public final String[] secondStrings;

    public OverlayCacheCursorConsumer(SQLiteDocumentOverlayCache cache, int[] intArgs, String[] firstStrings, String[] secondStrings, BackgroundQueue queue, Map map) {
        this.cache = cache;
        this.intArgs = intArgs;
        this.firstStrings = firstStrings;
        this.secondStrings = secondStrings;
        this.queue = queue;
        this.map = map;
    }

    @Override // com.google.firebase.firestore.util.Consumer
    public final void accept(Object cursor) {
        // The cast throws ClassCastException for a non-Cursor argument before e runs; a null
        // argument passes through as null.
        SQLiteDocumentOverlayCache.e(this.cache, this.intArgs, this.firstStrings, this.secondStrings, this.queue, this.map, (Cursor) cursor);
    }
}

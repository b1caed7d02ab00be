/*
 * View binding over a NestedScrollView root. bind resolves the volume controls, the save button
 * and two sound lists once, throwing a NullPointerException naming the id for any view that is
 * missing.
 */
package ua.brilelia.databinding

import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R

/** View binding of layout/fragment_user. */
class FragmentUserBinding private constructor(
    val root: NestedScrollView,
    @JvmField val volumeValue: TextView,
    @JvmField val volumeSeekBar: SeekBar,
    @JvmField val saveButton: Button,
    @JvmField val alarmSoundsList: RecyclerView,
    @JvmField val stopSoundsList: RecyclerView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): FragmentUserBinding {
            fun <T : View> required(id: Int): T = view.findViewById<T?>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            // Ids differ from field names: seek fills volumeSeekBar, soundRecycler fills
            // alarmSoundsList and soundStopRecycler fills stopSoundsList.
            return FragmentUserBinding(
                view as NestedScrollView,
                required(R.id.volumeValue),
                required(R.id.seek),
                required(R.id.saveButton),
                required(R.id.soundRecycler),
                required(R.id.soundStopRecycler),
            )
        }
    }
}

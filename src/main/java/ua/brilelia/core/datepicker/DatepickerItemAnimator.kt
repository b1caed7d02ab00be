/*
 * Used as the slot grid's animator so cleared slots vanish without a fade.
 */
package ua.brilelia.core.datepicker

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

// Finishes removals immediately instead of animating them
internal class DatepickerItemAnimator : DefaultItemAnimator() {
    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        dispatchRemoveFinished(holder)
        // Returning false means no pending animation needs running for this holder.
        return false
    }
}

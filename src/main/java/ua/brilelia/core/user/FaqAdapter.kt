/*
 * Shows a list of FAQ questions whose answers expand and collapse on tap. setEntities replaces the
 * whole backing list and redraws it, and onBindViewHolder fills each holder's question and answer
 * text. Each holder toggles its own answer's visibility and turns its arrow in place, so the
 * expanded state lives only in the row's views and not in the items.
 */
package ua.brilelia.core.user

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R
import ua.brilelia.extension.isVisible
import ua.brilelia.extension.setVisible
import unnamed.FaqItem

class FaqAdapter(
        private val clickListener: (id: Int) -> Unit
): RecyclerView.Adapter<FaqAdapter.ViewHolder>() {

    /**
     * Backing list read by getItemCount and onBindViewHolder; only setEntities changes it.
     */
    private val items = mutableListOf<FaqItem>()

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

        // The holder is built right after inflating with attachToRoot false, so rootView here
        // resolves to the item view itself. The whole row and the arrow share one toggle handler.
        init {
            listOf(
                    view.rootView,
                    view.findViewById<ImageButton>(R.id.arrow)
            )
                .forEach { btn ->
                    btn.setOnClickListener {
                        // Ignore clicks arriving while the holder has no adapter position,
                        // such as during removal.
                        if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener

                        // The arrow's direction follows the answer's current visibility. A visible
                        // answer turns the arrow from 180 back to 0 degrees, and a hidden one
                        // turns it from 0 to 180, both pivoting on the arrow's centre.
                        val rotate = if (view.findViewById<TextView>(R.id.answer).isVisible) {
                            RotateAnimation(
                                    180f, 0f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f)
                        } else {
                            RotateAnimation(
                                    0f, 180f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f)
                        }
                        // fillAfter keeps the arrow at its end angle once the 200 ms animation
                        // finishes; without it the arrow would snap back to its layout rotation.
                        rotate.fillAfter = true
                        rotate.duration = 200

                        view.findViewById<ImageButton>(R.id.arrow).startAnimation(rotate)
                        view.findViewById<TextView>(R.id.answer).setVisible(!view.findViewById<TextView>(R.id.answer).isVisible)
                    }
                }

            // Keeps the holder from being reused for another position, so the answer visibility
            // and arrow angle, which are stored only in these views, cannot carry over to a
            // different question.
            setIsRecyclable(false)
        }

        fun bind(item: FaqItem) = with(item) {
            itemView.findViewById<TextView>(R.id.question).text = item.question
            itemView.findViewById<TextView>(R.id.answer).text = item.answer
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_faq, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setEntities(newItems: List<FaqItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}

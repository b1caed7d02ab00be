/*
 * Base RecyclerView adapter for service cards, each bound to a Config and holding a block of five
 * subtype labels that can expand. Clicking a card toggles its subtype block and first hides the
 * block recorded in expandedView if that block belongs to another card, so a newly tapped card
 * closes the previously tapped one. The click then reports the holder's position to onItemClick.
 */
package ua.brilelia.core.search

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R
import ua.brilelia.extension.setImageDrawableRes
import ua.brilelia.core.splash.domain.data.Config

abstract class ServicesAdapter : RecyclerView.Adapter<ServicesAdapter.ViewHolder>() {

    private var onItemClick: ((Int) -> Unit) ?= null
    /**
     * The subtypes layout of the last tapped card, shared by every holder of this adapter.
     */
    private var expandedView: View ?= null

    inner class ViewHolder(itemView: View, listener: (title: String, description: String?, image: Int?) -> Unit) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.findViewById<CardView>(R.id.cardRoot).setOnClickListener {
                // Clicks that land while the holder has no adapter position, such as during
                // removal, are ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener

                expandedView?.let {
                    // Tapping the same card again skips this step, so the toggle below can close
                    // it.
                    if (itemView.findViewById<LinearLayout>(R.id.subtypes) != it) {
                        it.visibility = View.GONE
                    }
                }

                itemView.findViewById<LinearLayout>(R.id.subtypes).apply {
                    visibility = if (this.visibility == View.GONE) View.VISIBLE else View.GONE
                }

                // Recorded even when the toggle has just closed it, so a later tap on another card
                // hides a view that is already hidden.
                expandedView = itemView.findViewById<LinearLayout>(R.id.subtypes)
                onItemClick?.invoke(adapterPosition)
            }

            arrayOf(
                itemView.findViewById<TextView>(R.id.subtype1),
                itemView.findViewById<TextView>(R.id.subtype2),
                itemView.findViewById<TextView>(R.id.subtype3),
                itemView.findViewById<TextView>(R.id.subtype4),
                itemView.findViewById<TextView>(R.id.subtype5)
            ).forEach {
                it.setOnClickListener {
                    if (this.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener

                    when (it.id) {

                    }
                }
            }

            itemView.findViewById<TextView>(R.id.showAll)
                .setOnClickListener {

                }
        }

        /**
         * Sets the title, the optional image and five subtype labels; entity.subtypes must hold at
         * least five entries, or the indexing throws.
         */
        fun bind(entity: Config) {
            itemView.findViewById<TextView>(R.id.title)
                .text = entity.type

            entity.image?.let { image ->
                itemView.findViewById<ImageView>(R.id.image)
                    .setImageDrawableRes(image)
            }

            itemView.findViewById<TextView>(R.id.subtype1)
                .text = entity.subtypes[0].subtype
            itemView.findViewById<TextView>(R.id.subtype2)
                .text = entity.subtypes[1].subtype
            itemView.findViewById<TextView>(R.id.subtype3)
                .text = entity.subtypes[2].subtype
            itemView.findViewById<TextView>(R.id.subtype4)
                .text = entity.subtypes[3].subtype
            itemView.findViewById<TextView>(R.id.subtype5)
                .text = entity.subtypes[4].subtype
        }

    }

}

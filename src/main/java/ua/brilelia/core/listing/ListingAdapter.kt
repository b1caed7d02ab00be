/*
 * Feeds a RecyclerView with a mixed list of Business and BusinessRequest entities, mapping each
 * class to its own view type and view holder. Callers fill the shared items list through
 * setEntities, addEntities or addEntity, and each of these sends its matching change notification.
 * Business rows are drawn as a grid card or as a compact row depending on layoutMode, and changing
 * the mode rebinds every row so each holder rewrites its constraints. Clicks go back out as
 * adapter positions through the constructor callbacks, and the caller looks the entity up in
 * entities.
 */
package ua.brilelia.core.listing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import ua.brilelia.R
import ua.brilelia.extension.dp2px
import ua.brilelia.extension.isDurationEmpty
import ua.brilelia.extension.setVisible
import ua.brilelia.extension.setupPriceCustomServices
import ua.brilelia.extension.setupPriceTitle

import unnamed.Business
import unnamed.BusinessRequest
import unnamed.Entity
import unnamed.ServiceItem
import unnamed.loadImage

/**
 * listener receives the clicked row's adapter position and listenerFavorites receives that
 * position plus the toggled flag. showAllEnabled decides whether business rows show service
 * previews at all.
 */
class ListingAdapter(
    private val showAllEnabled: Boolean,
    private val listener: (Int) -> Unit,
    private val listenerFavorites: (Int, Boolean) -> Unit,
    private val listenerBusinessRequest: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<Entity>()

    /**
     * Returns the backing list itself behind a read-only type, so it reflects later additions
     * rather than being a snapshot.
     */
    val entities: List<Entity>
        get() = items

    /**
     * Any value other than LAYOUT_MODE_GRID selects the compact layout. The setter sends a full
     * data change so every visible row is bound again and re-runs requestOrientationViewsState.
     */
    var layoutMode = LAYOUT_MODE_GRID
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Appends at the end and announces only the new range: with 5 items and 3 new ones, positions
     * 5 to 7 are inserted. An empty list sends no notification.
     */
    fun addEntities(entities: List<Entity>) {
        if (entities.isNotEmpty()) {
            val positionStart = items.size
            items.addAll(entities)
            notifyItemRangeInserted(positionStart, entities.size)
        }
    }

    fun addEntity(entity: Entity) {
        items.add(entity)
        notifyItemInserted(items.size - 1)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Any Entity that is neither a Business nor a BusinessRequest throws here, and
     * onBindViewHolder calls this too, so such an item also fails at binding.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item) {
            is Business -> BUSINESS_ENTITY
            is BusinessRequest -> REQUEST_ENTITY
            else -> throw Exception("Unsupported HistoryAdapter item type")
        }
    }

    /**
     * The casts depend on onCreateViewHolder creating the holder class that matches the same view
     * type constant.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (getItemViewType(position)) {
            BUSINESS_ENTITY -> (holder as BusinessViewHolder).bind(item as Business)
            REQUEST_ENTITY -> (holder as RequestViewHolder).bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            BUSINESS_ENTITY -> {
                // business item layout
                val view = LayoutInflater.from(parent.context).inflate(
                    2131558490,
                    parent,
                    false
                )
                BusinessViewHolder(view)
            }
            REQUEST_ENTITY -> {
                // business request item layout
                val view = LayoutInflater.from(parent.context).inflate(
                    2131558492,
                    parent,
                    false
                )
                RequestViewHolder(view)
            }
            else -> throw Exception("Unsupported HistoryAdapter item type")
        }
    }

    /**
     * Replaces the whole list and reports a full data change rather than individual insertions or
     * removals.
     */
    fun setEntities(entities: List<Entity>) {
        items.clear()
        items.addAll(entities)
        notifyDataSetChanged()
    }

    inner class RequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The button listener is wired once per holder, and bind takes no entity, so rebinding has
         * nothing to set.
         */
        init {
            itemView.findViewById<Button>(R.id.requestBusinessButton).setOnClickListener {
                listenerBusinessRequest()
            }
        }

        fun bind() {

        }

    }

    inner class BusinessViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // Listeners are attached once at creation, and adapterPosition is read at click time
            // so a recycled holder reports its current row. NO_POSITION drops the click.
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener(adapterPosition)
                }
            }
            itemView.findViewById<ImageView>(R.id.favoriteAction).setOnClickListener {
                // The icon is flipped at once and that new value goes to the callback. bind later
                // overwrites it from business.favorite when that is not null.
                val newFavoriteValue = !itemView.findViewById<ImageView>(R.id.favoriteAction).isSelected
                itemView.findViewById<ImageView>(R.id.favoriteAction).isSelected = newFavoriteValue
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listenerFavorites(adapterPosition, newFavoriteValue)
                }
            }
        }

        /**
         * Fills one service row from a ServiceItem. With a non-empty variant list, price comes
         * from setupPriceCustomServices and duration spans the variants. Otherwise the item's own
         * min/max price and single duration are used.
         */
        private fun bindServiceItem(
            serviceItem: ServiceItem,
            titleView: TextView,
            priceView: TextView,
            durationView: TextView
        ) {
            titleView.text = serviceItem.title

            // An empty variant list shows the item's own price and duration, as no list does.
            if (!serviceItem.services.isNullOrEmpty()) {
                if (serviceItem.services.isNotEmpty()) {
                    priceView.text = setupPriceCustomServices(serviceItem.services, itemView.context)
                    val durations = mutableListOf<Int>()
                    serviceItem.services.forEach {
                        durations.add(it.duration)
                    }
                    // Example: variant durations 30, 45, 30 give min 30 and max 45, so the text
                    // reads "30-45" plus the unit string, while 40, 40 collapse to "40". The view
                    // is hidden if every duration, or the min or the max, is empty by
                    // isDurationEmpty.
                    val isMinMaxTheSame = durations.min() == durations.max()
                    val empty = durations.all { it.isDurationEmpty() }
                    if (empty.not() && durations.min().isDurationEmpty().not() && durations.max().isDurationEmpty().not()) {
                        durationView.setVisible(true)
                        val text = if (isMinMaxTheSame) {
                            "${durations.first()} ${durationView.context.getString(2131886383)}"
                        } else {
                            "${durations.min()}-${durations.max()} ${durationView.context.getString(2131886383)}"
                        }
                        durationView.text = text
                    } else {
                        durationView.setVisible(false)
                    }
                }
            } else {
                if (serviceItem.duration.isDurationEmpty().not()) {
                    durationView.setVisible(true)
                    val text = "${serviceItem.duration} ${durationView.context.getString(2131886383)}"
                    durationView.text = text
                } else {
                    durationView.setVisible(false)
                }
                val minPrice = serviceItem.minPrice
                val maxPrice = serviceItem.maxPrice
                priceView.text = setupPriceTitle(minPrice, maxPrice, itemView.context)
            }
        }

        /**
         * Rewrites the image, title and firstService constraints for the current layoutMode. Each
         * branch sets the same constraints and unsets the ones the other mode uses, because a
         * recycled holder may still carry the other mode's params.
         */
        private fun requestOrientationViewsState() {
            val firstService = R.id.firstService
            val constraints = itemView.findViewById<ConstraintLayout>(firstService).layoutParams as ConstraintLayout.LayoutParams

            val image = R.id.image
            val imageConstraints = itemView.findViewById<ImageView>(image).layoutParams as ConstraintLayout.LayoutParams

            val title = R.id.title
            val titleConstraints = itemView.findViewById<TextView>(title).layoutParams as ConstraintLayout.LayoutParams

            // Grid: the image spans the parent at 220.dp2px tall, the title sits under it, and the
            // first service goes below the rating. Otherwise the image is a 90.dp2px square, the
            // title is top-aligned to its end, and the service block sits below the image.
            if (layoutMode == LAYOUT_MODE_GRID) {
                constraints.topToBottom = itemView.findViewById<TextView>(R.id.ratingValue).id
                titleConstraints.startToStart = ConstraintSet.PARENT_ID
                titleConstraints.topToBottom = itemView.findViewById<ImageView>(image).id
                titleConstraints.startToEnd = ConstraintSet.UNSET
                titleConstraints.topToTop = ConstraintSet.UNSET
                titleConstraints.setMargins(0, 8.dp2px, 8.dp2px, 0)
                imageConstraints.endToEnd = ConstraintSet.PARENT_ID
                imageConstraints.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                imageConstraints.height = 220.dp2px
            } else {
                constraints.topToBottom = itemView.findViewById<ImageView>(image).id
                titleConstraints.startToStart = ConstraintSet.UNSET
                titleConstraints.topToBottom = ConstraintSet.UNSET
                titleConstraints.startToEnd = itemView.findViewById<ImageView>(image).id
                titleConstraints.topToTop = itemView.findViewById<ImageView>(image).id
                titleConstraints.setMargins(0, 16.dp2px, 0, 0)
                imageConstraints.endToEnd = ConstraintSet.UNSET
                imageConstraints.width = 90.dp2px
                imageConstraints.height = 90.dp2px
            }

            // Assigning layoutParams back is what makes the views apply the edited constraints.
            // Changing the objects' fields alone does not request a new layout.
            itemView.findViewById<ConstraintLayout>(firstService).layoutParams = constraints
            itemView.findViewById<TextView>(title).layoutParams = titleConstraints
            itemView.findViewById<ImageView>(image).layoutParams = imageConstraints
        }

        fun bind(business: Business) {
            requestOrientationViewsState()

            itemView.findViewById<TextView>(R.id.title).text = business.name
            itemView.findViewById<RatingBar>(R.id.ratingBar).rating = business.rating.toFloat()
            itemView.findViewById<TextView>(R.id.ratingValue).text = "${business.rating}"
            // One hryvnia sign per price level, e.g. priceLevel 3 gives "・₴₴₴".
            itemView.findViewById<TextView>(R.id.priceRate).text =
                "・${"₴".repeat(business.priceLevel)}"
            // formatDistance output is appended right after the street, and no separator is added
            // here.
            val addressString =
                "${business.location.city} ${business.location.street}".plus(
                    business.formatDistance(
                        itemView.context
                    )
                )
            itemView.findViewById<TextView>(R.id.address).text = addressString
            // A business with no images leaves the picture empty.
            itemView.findViewById<ImageView>(R.id.image).loadImage(business.images.firstOrNull())
            itemView.findViewById<ImageView>(R.id.image).scaleType =
                ImageView.ScaleType.CENTER_CROP

            if (showAllEnabled) {
                itemView.findViewById<TextView>(R.id.showAllAction).setVisible(true)
                // The first group shows only for a non-null, non-empty service list. The second
                // needs grid mode and at least two services.
                itemView.findViewById<Group>(R.id.firstServiceGroup).setVisible(!business.services.isNullOrEmpty())
                if (business.services != null) {
                    if (business.services.isNotEmpty()) {
                        val firstItem = business.services[0]
                        bindServiceItem(
                            firstItem,
                            itemView.findViewById(R.id.firstTitle),
                            itemView.findViewById(R.id.firstPrice),
                            itemView.findViewById(R.id.firstDuration)
                        )
                    }
                    if (business.services.size > 1 && layoutMode == LAYOUT_MODE_GRID) {
                        val secondItem = business.services[1]
                        bindServiceItem(
                            secondItem,
                            itemView.findViewById(R.id.secondTitle),
                            itemView.findViewById(R.id.secondPrice),
                            itemView.findViewById(R.id.secondDuration)
                        )
                        itemView.findViewById<Group>(R.id.secondServiceGroup).setVisible(true)
                    } else {
                        itemView.findViewById<Group>(R.id.secondServiceGroup).setVisible(false)
                    }
                } else {
                    itemView.findViewById<Group>(R.id.secondServiceGroup).setVisible(false)
                }
            } else {
                itemView.findViewById<Group>(R.id.firstServiceGroup).setVisible(false)
                itemView.findViewById<Group>(R.id.secondServiceGroup).setVisible(false)
                itemView.findViewById<TextView>(R.id.showAllAction).setVisible(false)
            }

            // A null favorite leaves the icon's selected state as it was.
            business.favorite?.let {
                itemView.findViewById<ImageView>(R.id.favoriteAction).isSelected = it
            }
        }
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        private const val BUSINESS_ENTITY = 1
        private const val REQUEST_ENTITY = 2

        // layout with a full-width image and up to two services
        private const val LAYOUT_MODE_GRID = 1
    }

}

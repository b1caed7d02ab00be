/*
 * Shows a list of header rows and service rows in a RecyclerView. Services can be added to or
 * removed from a shared selection list. A service with sub-services is drawn as an expandable
 * group, and its sub-services go into a nested adapter of this same class that shares the same
 * selection list and listener. A click on a leaf row changes selectedItems, records
 * lastClickedItemId, calls the listener and redraws every row. While lastClickedItemId is set,
 * that row shows a progress bar and further clicks are ignored, until updateActiveServices clears
 * it. Expanded groups are remembered by id, so a rebind restores their open or closed state.
 */
package ua.brilelia.core.business.adapters

import android.animation.Animator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.extension.isDurationEmpty
import ua.brilelia.extension.isVisible
import ua.brilelia.extension.setInvisible
import ua.brilelia.extension.setTextColorRes
import ua.brilelia.extension.setVisible
import ua.brilelia.extension.setupPriceCustomServices
import ua.brilelia.extension.setupPriceTitle
import unnamed.HeaderItem
import unnamed.ListItem
import unnamed.ServiceItem

/**
 * selectedItems is changed in place and handed on to every nested adapter, so all levels read and
 * write one list. A non-null lastClickedItemId blocks every click until it is reset. The listener
 * receives the adapter position of the clicked leaf row.
 */
class BusinessServicesAdapter(
        private val selectableItems: Boolean = true,
        val selectedItems: MutableList<String>,
        var lastClickedItemId: String? = null,
        private val listener: (position: Int) -> Unit = { }
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Every entry that is not a header must be a ServiceItem, because getItemViewType and the
    // click handler cast to it without checking.
    val entities: MutableList<ListItem> = mutableListOf()
    // Ids of groups whose nested list is open. Clicks toggle them and bind reads them to restore
    // the state.
    private var expandedServicesIds = mutableListOf<String>()

    // Stays null until updateActiveServices gets a list. Null means every service counts as
    // active.
    private var activeServicesIds: MutableList<String>? = null

    // Without a list of active services every service counts as active.
    private fun isActive(id: String): Boolean {
        return activeServicesIds?.contains(id) ?: true
    }

    override fun getItemCount() = entities.size

    // A group with an empty sub-service list still gets INNER_VIEW_HOLDER, because only a null
    // list picks the plain row.
    override fun getItemViewType(position: Int) = when {
        entities[position].isHeader() -> VIEW_HEADER
        (entities[position] as ServiceItem).subServices == null -> BASE_VIEW_HOLDER
        else -> INNER_VIEW_HOLDER
    }

    // The casts are safe only because onCreateViewHolder builds each holder class for the matching
    // view type.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val entity = entities[position]
        when (holder.itemViewType) {
            (BASE_VIEW_HOLDER) -> {
                val holder = holder as BaseViewHolder
                holder.bind(entity as ServiceItem)
            }
            (INNER_VIEW_HOLDER) -> {
                val holder = holder as InnerViewHolder
                holder.bind(entity as ServiceItem)
            }
            (VIEW_HEADER) -> {
                val holder = holder as HeaderViewHolder
                holder.bindHeader(entity as HeaderItem)
            }
        }
    }

    // Each view type has its own layout. Any other type number throws.
    override fun onCreateViewHolder(root: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            (BASE_VIEW_HOLDER) -> {
                val itemView = LayoutInflater.from(root.context)
                        .inflate(R.layout.item_business_service, root, false)
                BaseViewHolder(itemView)
            }
            (INNER_VIEW_HOLDER) -> {
                val itemView = LayoutInflater.from(root.context)
                        .inflate(R.layout.item_business_service_expandable, root, false)
                InnerViewHolder(itemView)
            }
            (VIEW_HEADER) -> {
                val itemView = LayoutInflater.from(root.context)
                        .inflate(R.layout.item_business_header, root, false)
                HeaderViewHolder(itemView)
            }
            else -> {
                throw IllegalStateException("Not supported type of view")
            }
        }
    }

    // Replaces the whole list and redraws every row, with no per-item diffing.
    fun setEntities(items: List<ListItem>) {
        entities.clear()
        entities.addAll(items)
        notifyDataSetChanged()
    }

    private fun setServiceDisabled(service: ServiceItem, actionView: ImageView, titleView: TextView, priceView: TextView) {
        // An unavailable service is greyed and locked only while unselected, so a selected
        // service that became unavailable can still be deselected.
        val isSelected = selectedItems.contains(service.id)

        if (!service.isAvailable && !isSelected) {
            actionView.isSelected = true
            actionView.isEnabled = false
            titleView.setTextColorRes(R.color.color_disabled)
            priceView.setTextColorRes(R.color.color_disabled)
        } else {
            actionView.isEnabled = true
            actionView.isSelected = isSelected
            titleView.setTextColorRes(R.color.black_90)
            priceView.setTextColorRes(R.color.black_90)
        }
    }

    // Group row: a header with title, price range and duration range, plus a nested list of
    // sub-services that is shown or hidden by clicks.
    inner class InnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var service: ServiceItem

        init {
            // Both the arrow and the header area toggle the group. The id is toggled at once, but
            // the nested list only changes visibility when the arrow animation ends.
            arrayOf<View>(itemView.findViewById<ImageView>(R.id.expandAction), itemView.findViewById<ConstraintLayout>(R.id.header)).forEach { view ->
                view.setOnClickListener {
                    if (adapterPosition != RecyclerView.NO_POSITION) {

                        animateDropDown(itemView.findViewById<ImageView>(R.id.expandAction), itemView.findViewById<Group>(R.id.innerRecyclerGroup))

                        if (expandedServicesIds.contains(service.id)) {
                            expandedServicesIds.remove(service.id)
                        } else {
                            expandedServicesIds.add(service.id)
                        }
                    }
                }
            }
            // Holders are never recycled, so each group keeps its own nested adapter and any
            // running arrow animation.
            setIsRecyclable(false)
        }

        /**
         * The target is 180 while the content is hidden and 360 while it is shown, and at the end
         * a rotation of 360 is brought back to 0. Example: a closed arrow at 0 turns to 180 and
         * the list appears. The next click turns it from 180 to 360, resets it to 0 and hides the
         * list. Visibility flips only when the animation ends, so a second click during the
         * animation reads the old visibility.
         */
        private fun animateDropDown(arrowView: View, contentView: View, duration: Long = 250L) {
            arrowView.animate().rotation(if (contentView.isVisible) 360f else 180f).setDuration(duration)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            while (arrowView.rotation >= 360f) {
                                arrowView.rotation -= 360f
                            }

                            contentView.setVisible(!contentView.isVisible)
                        }

                        override fun onAnimationRepeat(animation: Animator) {

                        }

                        override fun onAnimationCancel(animation: Animator) {

                        }

                        override fun onAnimationStart(animation: Animator) {

                        }
                    })
                    .start()
        }

        /**
         * Same rotation without animation or a visibility change. Passing true leaves the arrow at
         * 0 after the 360 reset (collapsed look), and passing false leaves it at 180 (expanded
         * look). bind passes false for expanded groups.
         */
        private fun animateDropDownImidiatly(arrowView: View, visible: Boolean) {
            arrowView.animate().rotation(if (visible) 360f else 180f).setDuration(0)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            while (arrowView.rotation >= 360f) {
                                arrowView.rotation -= 360f
                            }
                        }

                        override fun onAnimationRepeat(animation: Animator) {

                        }

                        override fun onAnimationCancel(animation: Animator) {

                        }

                        override fun onAnimationStart(animation: Animator) {

                        }
                    })
                    .start()
        }

        /**
         * Each group holder builds its own nested adapter with the default selectable setting and
         * no pending click. It shares this adapter's selectedItems and listener, so a selection
         * made in an inner row lands in the same list and reports its inner position.
         */
        var adapter = BusinessServicesAdapter(selectedItems = selectedItems, listener = listener)

        /**
         * Fills the group header. Price and duration are worked out from the sub-services, and the
         * colours show whether any sub-service can still be chosen.
         */
        private fun bindServiceItem(serviceItem: ServiceItem, titleView: TextView, priceView: TextView, durationView: TextView, expandView: ImageView) {
            titleView.text = serviceItem.name
            if (serviceItem.subServices == null) {
                itemView.findViewById<ImageView>(R.id.addAction).isSelected = selectedItems.contains(serviceItem.id)

                if (serviceItem.duration.isDurationEmpty()) {
                    itemView.findViewById<TextView>(R.id.duration).setVisible(false)
                } else {
                    itemView.findViewById<TextView>(R.id.duration).setVisible(true)
                    itemView.findViewById<TextView>(R.id.duration).text = "${serviceItem.duration} ${itemView.context.getString(R.string.minute)}"
                }

                priceView.text = setupPriceTitle(serviceItem.price, serviceItem.priceLimit, itemView.context)
            } else {
                if (serviceItem.subServices!!.isNotEmpty()) {
                    priceView.text = setupPriceCustomServices(serviceItem.subServices!!, itemView.context)

                    // The duration is shown only when the smallest and largest sub-service
                    // durations are both non-empty. Example: durations 30, 45 and 60 show "30-60"
                    // followed by the minute string. Durations of 30, 30 and 30 show only "30".
                    val minutes = serviceItem.subServices!!.map {
                        it.duration
                    }

                    val isEqualsDuration = minutes.minOrNull() == minutes.maxOrNull()
                    val haveDuration = minutes.any { !it.isDurationEmpty() }

                    if (haveDuration && !minutes.minOrNull().isDurationEmpty() && !minutes.maxOrNull().isDurationEmpty()) {
                        durationView.setVisible(true)
                        durationView.text = if (isEqualsDuration) {
                            "${minutes.first()} ${durationView.context.getString(R.string.minute)}"
                        } else {
                            "${minutes.minOrNull()}-${minutes.maxOrNull()} ${durationView.context.getString(R.string.minute)}"
                        }
                    } else {
                        durationView.setVisible(false)
                    }
                }

                // Greyed out only when no sub-service is available and none of them is selected.
                if (serviceItem.subServices == null ||
                        serviceItem.subServices!!.isEmpty() ||
                        serviceItem.subServices?.none { it.isAvailable } == true) {

                    // Sub-services are matched against the selection by serviceId, which is the id
                    // the inner rows get from it below.
                    if (serviceItem.subServices?.none {
                                selectedItems.contains(it.serviceId)
                            } == true) {
                        titleView.setTextColorRes(R.color.color_disabled)
                        priceView.setTextColorRes(R.color.color_disabled)
                        // mutate() keeps the tint on this arrow's drawable, so other views that
                        // use the same drawable resource are not tinted.
                        DrawableCompat.setTint(
                                DrawableCompat.wrap(expandView.drawable.mutate()),
                                ContextCompat.getColor(expandView.context, R.color.color_disabled))
                    } else {
                        titleView.setTextColorRes(R.color.black_90)
                        priceView.setTextColorRes(R.color.black_90)
                        DrawableCompat.setTint(
                                DrawableCompat.wrap(expandView.drawable.mutate()),
                                ContextCompat.getColor(expandView.context, R.color.black_90))
                    }
                } else {
                    titleView.setTextColorRes(R.color.black_90)
                    priceView.setTextColorRes(R.color.black_90)
                    DrawableCompat.setTint(
                            DrawableCompat.wrap(expandView.drawable.mutate()),
                            ContextCompat.getColor(expandView.context, R.color.black_90))
                }
            }
        }

        /**
         * A new layout manager is set on every bind. The nested adapter's setEntities then
         * replaces all sub-rows and redraws them.
         */
        private fun setupAdapter(list: List<ServiceItem>) {
            itemView.findViewById<RecyclerView>(R.id.innerRecycler).layoutManager = LinearLayoutManager(itemView.context)
            adapter.setEntities(list.toMutableList())
            itemView.findViewById<RecyclerView>(R.id.innerRecycler).adapter = adapter
            itemView.findViewById<RecyclerView>(R.id.innerRecycler).setHasFixedSize(true)
        }

        /**
         * The expanded state is restored first, then the header text and colours, then the nested
         * list, then the divider.
         */
        fun bind(service: ServiceItem) {
            this.service = service

            if (expandedServicesIds.contains(service.id)) {
                itemView.findViewById<Group>(R.id.innerRecyclerGroup).setVisible(true)

                animateDropDownImidiatly(itemView.findViewById<ImageView>(R.id.expandAction), false)
            } else {
                itemView.findViewById<Group>(R.id.innerRecyclerGroup).setVisible(false)

                animateDropDownImidiatly(itemView.findViewById<ImageView>(R.id.expandAction), true)
            }

            bindServiceItem(service,
                    itemView.findViewById<TextView>(R.id.innerTitle),
                    itemView.findViewById<TextView>(R.id.innerPrice),
                    itemView.findViewById<TextView>(R.id.innerDuration),
                    itemView.findViewById<ImageView>(R.id.expandAction))

            setupAdapter(service.subServices!!.map {
                // The sub-service's serviceId becomes the inner item id, and a null one becomes an
                // empty id. The parent's isDefault is passed down and isActive starts as true.
                ServiceItem(description = it.description, id = it.serviceId ?: "", name = it.name, price = it.price, duration = it.duration, code = it.code, priceLimit = it.priceLimit, isDefault = service.isDefault, isActive = true, available = it.isAvailable, isConfigurable = it.isConfigurable)
            })

            // The divider is hidden when this row is last or the next row is a header. The first
            // check short-circuits before the list is indexed past its end. Example: for [Header,
            // A, B, Header, C], A shows a divider, while B and C hide it.
            val hideDivider: Boolean = adapterPosition + 1 == entities.size ||
                    entities[adapterPosition + 1].isHeader() && entities.size > adapterPosition + 1
            itemView.findViewById<View>(R.id.innerDivider).setVisible(!hideDivider)
        }
    }

    // Header rows only show their title and have no click handling.
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindHeader(headerItem: HeaderItem) {
            itemView.findViewById<TextView>(R.id.headerTitle).text = headerItem.title
        }
    }

    // Leaf service row. A click on it toggles the service in selectedItems.
    inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val service = entities[adapterPosition] as ServiceItem

                    // Nothing happens, not even the listener call, while a click is pending or the
                    // list is not selectable.
                    if (lastClickedItemId == null && selectableItems) {
                        if (!selectedItems.contains(service.id)) {
                            // At most nine services can be selected.
                            if (selectedItems.size == 9) {
                                Toast.makeText(itemView.context, itemView.context.getString(R.string.business_max_check), Toast.LENGTH_LONG).show()
                                return@setOnClickListener
                            }
                            if (!service.isAvailable) {
                                Toast.makeText(itemView.context, itemView.context.getString(R.string.business_service_inactive), Toast.LENGTH_LONG).show()
                                return@setOnClickListener
                            }

                            // An exclusive, non-default service drops every id of this adapter's
                            // list from the shared selection before adding itself, so it ends up
                            // the only selected service among them; header rows are skipped.
                            if (service.isExclusive && !service.isDefault) {
                                selectedItems.removeAll(entities.filterIsInstance<ServiceItem>().map { it.id })
                            }
                            selectedItems.add(service.id)

                            // The progress bar replaces the action icon. bind keeps showing it on
                            // the row whose id matches lastClickedItemId.
                            itemView.findViewById<ProgressBar>(R.id.progress).setVisible(true)
                            itemView.findViewById<ImageView>(R.id.addAction).setInvisible(true)

                            lastClickedItemId = service.id

                            // The price sent to analytics is the text already shown, formatted by
                            // setupPriceTitle.
                            val price = itemView.findViewById<TextView>(R.id.price).text.toString()

                            Analytics.logEvent("subtype_click", mapOf(
                                    "action" to "ADD",
                                    "id" to service.id,
                                    "type" to service.type,
                                    "subtype" to service.name,
                                    "price" to price
                            ))
                        } else {
                            // Removal has neither the limit check nor the availability check, so a
                            // selected service can always be removed.
                            selectedItems.remove(service.id)
                            itemView.findViewById<ProgressBar>(R.id.progress).setVisible(true)
                            itemView.findViewById<ImageView>(R.id.addAction).setInvisible(true)

                            lastClickedItemId = service.id

                            val price = itemView.findViewById<TextView>(R.id.price).text.toString()
                            Analytics.logEvent("subtype_click", mapOf(
                                    "action" to "REMOVE",
                                    "id" to service.id,
                                    "type" to service.type,
                                    "subtype" to service.name,
                                    "price" to price
                            ))
                        }
                        // The position is checked again before the listener is called. The full
                        // redraw then updates every row to the new selection and the pending
                        // click.
                        if (adapterPosition != RecyclerView.NO_POSITION)
                            listener.invoke(adapterPosition)
                        notifyDataSetChanged()
                    }
                }
            }
            // Holders are never recycled, as in the group rows.
            setIsRecyclable(false)
        }

        /**
         * The pending row keeps its progress bar and skips the enabled and colour update. Other
         * rows get the action icon back, styled by setServiceDisabled, and hidden when the list is
         * not selectable.
         */
        fun bind(service: ServiceItem) {
            if (lastClickedItemId != null && lastClickedItemId == service.id) {
                itemView.findViewById<ProgressBar>(R.id.progress).setVisible(true)
                itemView.findViewById<ImageView>(R.id.addAction).setInvisible(true)
            } else {
                itemView.findViewById<ProgressBar>(R.id.progress).setVisible(false)
                itemView.findViewById<ImageView>(R.id.addAction).setInvisible(false)

                setServiceDisabled(service,
                        itemView.findViewById<ImageView>(R.id.addAction),
                        itemView.findViewById<TextView>(R.id.title),
                        itemView.findViewById<TextView>(R.id.price))

                itemView.findViewById<ImageView>(R.id.addAction).setVisible(selectableItems)
            }

            itemView.findViewById<TextView>(R.id.price).text = setupPriceTitle(service.price, service.priceLimit, itemView.context)

            if (service.duration.isDurationEmpty()) {
                itemView.findViewById<TextView>(R.id.duration).setVisible(false)
            } else {
                itemView.findViewById<TextView>(R.id.duration).setVisible(true)
                itemView.findViewById<TextView>(R.id.duration).text = "${service.duration} ${itemView.context.getString(R.string.minute)}"
            }

            service.description?.let {
                if (it.isNotEmpty()) {
                    itemView.findViewById<TextView>(R.id.title).text = "" + service.name + "\u30fb" + it
                } else {
                    itemView.findViewById<TextView>(R.id.title).text = service.name
                }
            } ?: kotlin.run {
                itemView.findViewById<TextView>(R.id.title).text = service.name
            }

            // Same divider rule as the group rows: hidden when this row is last or the next row is
            // a header.
            val hideDivider: Boolean = adapterPosition + 1 == entities.size ||
                    entities[adapterPosition + 1].isHeader() && entities.size > adapterPosition + 1

            itemView.findViewById<View>(R.id.divider).setVisible(!hideDivider)
        }
    }

    // A null list marks every service as active. Otherwise, a leaf is active only when its id is
    // listed and it is configurable, and sub-services are matched by serviceId.
    fun updateActiveServices(list: List<String>?) {
        // The ids are copied into a new list, so later changes to the caller's list do not change
        // which services count as active.
        list?.let {
            activeServicesIds = mutableListOf()
            activeServicesIds!!.addAll(list)
        } ?: kotlin.run {
            activeServicesIds = null
        }

        // The flags are written into the ServiceItem objects held in entities. Groups with an
        // empty sub-service list are treated as leaves here.
        entities.filter { it is ServiceItem && it.subServices.isNullOrEmpty() }.forEach {
            it as ServiceItem
            it.isActive = isActive(it.id) && it.isConfigurable
        }

        entities.filter { it is ServiceItem && !it.subServices.isNullOrEmpty() }.forEach {
            (it as ServiceItem).subServices?.forEach { sub ->
                sub.isActive = isActive(sub.serviceId ?: "") && sub.isConfigurable
            }
        }

        // Clearing lastClickedItemId re-enables clicks, and the redraw hides any progress bar left
        // from the last click.
        lastClickedItemId = null
        notifyDataSetChanged()
    }

    // The view type numbers shared by getItemViewType, onCreateViewHolder and onBindViewHolder.
    companion object {
        const val BASE_VIEW_HOLDER = 0
        const val INNER_VIEW_HOLDER = 1
        const val VIEW_HEADER = 2
    }
}

/*
 * Supplies the small RecyclerView adapters of the booking screens, a pager adapter for photos and
 * a tint helper. Each list adapter keeps its rows in its own list, inflates them through the
 * shared private inflate extension into a plain RowHolder, and looks its views up by id on every
 * bind. setEntities and setSchedule replace the rows and redraw the whole list. Taps reach the
 * lambda given at construction, as the row's adapter position or, for masters, the Staff itself.
 * Selection state stays in the adapter and shows through a full refresh.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import ua.brilelia.R
import ua.brilelia.extension.setVisible
import ua.brilelia.extension.toDate
import ua.brilelia.extension.toPrettyText

/** A row view holder for the small lists below. */
class RowHolder(view: View) : RecyclerView.ViewHolder(view)

/**
 * attachToRoot is false so the RecyclerView or pager adds the row itself, while the row still gets
 * layout params generated for this parent.
 */
private fun ViewGroup.inflate(layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)

/** The cancellation reasons; one can be chosen. */
class ReasonAdapter(private val listener: (Int) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    /**
     * Callers assign this list directly, and its setter does not notify, so whoever assigns it
     * must refresh the adapter.
     */
    var entities: MutableList<String> = mutableListOf()
    /**
     * Holds the chosen row's position, or null while none is chosen; each bind compares it with
     * the bound position to set isSelected.
     */
    var selectedPosition: Int? = null

    override fun getItemCount() = entities.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent.inflate(R.layout.item_reason))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.reasonTitle).apply {
            text = entities[position]
            isSelected = position == selectedPosition
        }
        holder.itemView.setOnClickListener {
            // adapterPosition is read at tap time rather than taken from the bound position, so it
            // matches the row's current place in entities.
            selectedPosition = holder.adapterPosition
            // A full refresh is needed so the previously chosen row loses isSelected as well as
            // the new row gaining it; the listener runs only after that.
            notifyDataSetChanged()
            listener(holder.adapterPosition)
        }
    }
}

/** Reviews with author, stars, date and text; in a horizontal strip each takes most of the width. */
class ReviewsAdapter(private val listener: (Int) -> Unit, private val widthPx: Int, private val horizontal: Boolean = true) :
    RecyclerView.Adapter<RowHolder>() {
    /**
     * One list instance for the adapter's whole life; setEntities clears and refills it instead of
     * swapping it.
     */
    val entities: MutableList<Review> = mutableListOf()

    fun setEntities(items: List<Review>) {
        entities.clear()
        entities.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = entities.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent.inflate(R.layout.item_review).apply {
        // In a horizontal strip each card is four fifths of widthPx, multiplied before dividing to
        // keep precision; for example 1080 px gives 864 px. Vertical lists keep the layout's own
        // width.
        if (horizontal) layoutParams.width = widthPx * 4 / 5
    })

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val review = entities[position]
        holder.itemView.apply {
            // A review with no author shows the localized anonymous-reviewer text.
            findViewById<TextView>(R.id.reviewName).text = review.author ?: context.getString(R.string.business_anonymous_reviewer)
            findViewById<TextView>(R.id.reviewRating).text = review.rating.toString()
            // The review's date string is parsed as dd-MM-yyyy, then shown through toPrettyText.
            findViewById<TextView>(R.id.reviewDate).text = review.date.toDate("dd-MM-yyyy").toPrettyText()
            findViewById<TextView>(R.id.reviewText).text = review.text.orEmpty()
            setOnClickListener { listener(holder.adapterPosition) }
        }
    }
}

/** The masters to choose from; the chosen one is marked. */
class StaffAdapter(private val listener: (Staff) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    val entities: MutableList<Staff> = mutableListOf()
    /**
     * The mark follows the master's id, not a position, so after setEntities it stays on the same
     * master wherever that master lands in the list.
     */
    var selectedId: String? = null

    fun setEntities(items: List<Staff>) {
        entities.clear()
        entities.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = entities.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent.inflate(R.layout.item_staff))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val staff = entities[position]
        holder.itemView.apply {
            findViewById<TextView>(R.id.staffName).text = staff.name
            findViewById<TextView>(R.id.staffRole).text = staff.role
            // The avatar is loaded only when the master has a photo.
            staff.photo?.let { findViewById<ImageView>(R.id.staffAvatar).loadAvatar(it) }
            findViewById<View>(R.id.staffCheck).setVisible(staff.id == selectedId)
            setOnClickListener {
                // Marks this master and redraws every row so the old check hides; the listener
                // gets the Staff object, not a position.
                selectedId = staff.id
                notifyDataSetChanged()
                listener(staff)
            }
        }
    }
}

/** The week's opening hours, Monday first. */
class ScheduleAdapter(private val listener: (Int) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    /**
     * Pairs of a day-name string resource and that day's hours, null for a closed day; it stays
     * empty until setSchedule runs.
     */
    private var days: List<Pair<Int, DaySchedule?>> = emptyList()

    fun setSchedule(schedule: WeekSchedule) {
        // Orders the rows Monday to Sunday, unlike WeekSchedule.days, which starts on Sunday.
        // Position 0 is therefore Monday for the listener.
        days = listOf(
            R.string.monday to schedule.monday, R.string.tusday to schedule.tuesday, R.string.wednesday to schedule.wednesday,
            R.string.thursday to schedule.thursday, R.string.friday to schedule.friday, R.string.saturday to schedule.saturday,
            R.string.sunday to schedule.sunday
        )
        notifyDataSetChanged()
    }

    override fun getItemCount() = days.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent.inflate(R.layout.item_schedule))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val (name, day) = days[position]
        holder.itemView.apply {
            findViewById<TextView>(R.id.dayName).setText(name)
            // An open day shows its start and end joined by an en dash, for example 09:00 – 18:00;
            // a closed day shows the closed string.
            findViewById<TextView>(R.id.dayHours).text = day?.let { "${it.start} – ${it.end}" } ?: context.getString(R.string.closed)
            setOnClickListener { listener(holder.adapterPosition) }
        }
    }
}

/** The service-type tabs of the business card. */
class ServiceTypesAdapter(private val listener: (Int) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    /**
     * The listener's Int is the tab's position in this list.
     */
    val entities: MutableList<ServiceTypeItem> = mutableListOf()

    fun setEntities(items: List<ServiceTypeItem>) {
        entities.clear()
        entities.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = entities.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent.inflate(R.layout.item_service_type))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.typeTitle).text = entities[position].title
        holder.itemView.setOnClickListener { listener(holder.adapterPosition) }
    }
}

/** The business's photos, one a page. */
class ImagePagerAdapter(private val images: List<String>, private val context: Context) : PagerAdapter() {
    /**
     * One page per image URL; the list is fixed when the adapter is built.
     */
    override fun getCount() = images.size

    /**
     * instantiateItem returns the page view itself as the page's key, so a view matches its page
     * only when both are the same object.
     */
    override fun isViewFromObject(view: View, item: Any) = view == item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(context).inflate(R.layout.item_image_page, container, false)
        page.findViewById<ImageView>(R.id.image).loadImage(images[position])
        // PagerAdapter leaves adding and removing page views to the adapter, so the page is added
        // here and destroyItem removes it.
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
}

object DrawableProvider {
    /** The drawable, tinted with the colour. */
    fun tintedDrawable(context: Context, @DrawableRes drawable: Int, @ColorRes color: Int): Drawable? =
        ContextCompat.getDrawable(context, drawable)?.mutate()?.let {
            // The drawable was mutated first so this tint stays off other drawables loaded from
            // the same resource. Without that, they share state. wrap lets DrawableCompat apply
            // the tint on every API level.
            DrawableCompat.wrap(it).apply { DrawableCompat.setTint(this, ContextCompat.getColor(context, color)) }
        }
}

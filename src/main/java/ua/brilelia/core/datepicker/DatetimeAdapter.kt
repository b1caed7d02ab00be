/*
 * Shows free time slots as a grid of start times under sticky headers for morning, day and night,
 * and remembers which time the user picked. setValues fills the ordered map `values`, where each
 * key is a header title and each value is that section's list of times. The adapter's count and
 * bind callbacks read that map by section index. A tap on an item stores its text as the
 * selection, reports it through `listener`, and redraws every section so that only the matching
 * time shows as selected.
 */
package ua.brilelia.core.datepicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_datetime.view.time
import kotlinx.android.synthetic.main.item_datetime_header_single.view.headerTitle
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter
import unnamed.TimeSlot
import unnamed.FreeSlots

class DatetimeAdapter(private val listener: (String) -> Unit, private val context: Context) : StickyHeaderGridAdapter() {
    /**
     * Holds the selected time as displayed text, matched against item text; empty means nothing is
     * selected, because setValues drops empty start times.
     */
    var selectedEntitieTime: String = ""
    var slots: List<TimeSlot> = emptyList()
    /**
     * Uses insertion order as section order, so sections appear as morning, day, night; a period
     * with no times gets no key at all.
     */
    var values: MutableMap<String, List<String>> = mutableMapOf()

    inner class TimeItemViewHolder(itemView: View) : ItemViewHolder(itemView) {

        init {
            itemView.setOnClickListener{
                selectTime()
            }
        }

        fun bindDatetime(datetime: String) {
            itemView.time.text = datetime
            // Compares by text, so every item whose text equals the selection is highlighted, not
            // one position.
            itemView.time.background = when (itemView.time.text.toString()) {
                selectedEntitieTime -> {
                    ContextCompat.getDrawable(itemView.context, R.drawable.bg_time_selected)
                }
                else -> {
                    ContextCompat.getDrawable(itemView.context, R.drawable.bg_time)
                }
            }
        }

        fun selectTime() {
            // The selection is stored even when the holder has no adapter position, but the
            // listener is only told when the position is valid.
            selectedEntitieTime = itemView.time.text.toString()
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener(selectedEntitieTime)
            }
            // Rebinds all sections so the previously selected item loses its highlighted
            // background.
            notifyAllSectionsDataSetChanged()
            Analytics.logEvent("time_click", mapOf("time" to selectedEntitieTime))
        }
    }

    inner class DaytimeHeaderViewHolder(itemView: View) : HeaderViewHolder(itemView) {
        fun bindTitle(title: String) {
            itemView.headerTitle.text = title
        }
    }

    fun clearValues() {
        // Replacing the map drops all sections, so getSectionCount returns 0 after the refresh
        // below.
        values = mutableMapOf()
        selectedEntitieTime = ""
        this.notifyAllSectionsDataSetChanged()
    }

    override fun getSectionCount(): Int {
        return values.size
    }

    override fun getSectionItemCount(section: Int): Int {
        // Walks the map's entries in order to reach the section'th one; an index at or past
        // values.size throws.
        return values.entries.elementAt(section).value.size
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?, headerType: Int): HeaderViewHolder {
        val layoutInflater = LayoutInflater.from(parent!!.context)
        val itemView = layoutInflater.inflate(R.layout.item_datetime_header_single, parent, false)
        return DaytimeHeaderViewHolder(itemView)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, itemType: Int): ItemViewHolder {
        val layoutInflater = LayoutInflater.from(parent!!.context)
        val itemView = layoutInflater.inflate(R.layout.item_datetime, parent, false)
        return TimeItemViewHolder(itemView)
    }

    override fun onBindHeaderViewHolder(holder: HeaderViewHolder?, section: Int) {
        // The cast holds because onCreateHeaderViewHolder only creates DaytimeHeaderViewHolder.
        val viewHolder: DaytimeHeaderViewHolder = holder as DaytimeHeaderViewHolder
        viewHolder.bindTitle(values.entries.elementAt(section).key)
    }

    override fun onBindItemViewHolder(holder: ItemViewHolder?, section: Int, position: Int) {
        val viewHolder: TimeItemViewHolder = holder as TimeItemViewHolder
        viewHolder.bindDatetime(values.entries.elementAt(section).value[position])
    }

    fun setValues(slots: FreeSlots, defaultSelected: String) {
        // Starts from a fresh map so sections from an earlier call do not remain.
        this.values = mutableMapOf()
        this.selectedEntitieTime = defaultSelected
        this.slots = slots.allSlots()
        // Keeps only non-empty start times, so a morning list of "09:00" and "" becomes just
        // "09:00".
        val mornings = slots.morningSlots().map { it.start }.filter { it.isNotEmpty() }
        val daytimes = slots.daySlots().map { it.start }.filter { it.isNotEmpty() }
        val evenings = slots.nightSlots().map { it.start }.filter { it.isNotEmpty() }

        // Skipped periods shift indexes: with no day times, morning is section 0 and night is
        // section 1.
        if (mornings.isNotEmpty()) values[context.getString(R.string.datetime_title_morning)] = mornings
        if (daytimes.isNotEmpty()) values[context.getString(R.string.datetime_title_day)] = daytimes
        if (evenings.isNotEmpty()) values[context.getString(R.string.datetime_title_night)] = evenings
        this.notifyAllSectionsDataSetChanged()
    }

}

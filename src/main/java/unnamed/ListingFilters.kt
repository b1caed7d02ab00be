/*
 * Holds the parts the listing's filter sheets use. A listener is told once a sheet has stored its
 * choice. A bottom sheet base reaches its BaseActivity, and an adapter shows the sort orders as
 * single-choice chips that report each tap.
 */
package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ua.brilelia.R
import ua.brilelia.base.BaseActivity
import ua.brilelia.core.listing.filters.SortType

/** Told when a filter sheet has stored its choice. */
interface DismissFilterListener {
    fun onDismiss()
}

/** A bottom sheet on a BaseActivity. */
abstract class BaseBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Checked on each read; throws IllegalStateException when the sheet is detached or its host is
     * not a BaseActivity.
     */
    val baseActivity: BaseActivity
        get() = activity as? BaseActivity ?: throw IllegalStateException("BaseBottomSheetFragment's parent should be BaseActivity")
}

/** The sort orders as chips; one is chosen, and [onChange] hears of each tap. */
class SortAdapter(private val onChange: () -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private val items = mutableListOf<SortType>()
    /**
     * BEST until setItems passes the current sort.
     */
    private var selected = SortType.BEST

    fun setItems(types: MutableList<SortType>, selected: SortType) {
        items.clear()
        items.addAll(types)
        this.selected = selected
        notifyDataSetChanged()
    }

    fun selectedSort() = selected

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sort, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.sortTitle).apply {
            setText(items[position].title)
            isSelected = items[position] == selected
        }
        holder.itemView.setOnClickListener {
            // Reads adapterPosition at tap time, since the bound position can go stale; the whole
            // list is redrawn so the previously chosen chip loses its selected state.
            selected = items[holder.adapterPosition]
            notifyDataSetChanged()
            onChange()
        }
    }
}

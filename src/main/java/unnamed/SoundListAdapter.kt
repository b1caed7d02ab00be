/*
 * Binds strings to item_sound rows and marks at most one selected position by showing that row's
 * icon. The selection changes either from outside through setSelectedItem or from a tap. Every
 * change redraws all rows, so the old and the new selection are both rebound.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R
import ua.brilelia.extension.setVisible

/** Sound titles with the selected row marked; a tap selects the row and hands its position to [onClick]. */
class SoundListAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<SoundListAdapter.ViewHolder>() {

    /**
     * set keeps the caller's list itself, not a copy.
     */
    private var entities: MutableList<String> = mutableListOf()
    /**
     * Null means no row is marked; a position outside the list marks nothing.
     */
    private var selectedItem: Int? = null

    /**
     * Only forwards to set.
     */
    fun setEntities(entities: MutableList<String>) = set(entities)

    fun set(entities: MutableList<String>) {
        this.entities = entities
        notifyDataSetChanged()
    }

    /**
     * The position is not checked against the list size.
     */
    fun setSelectedItem(position: Int) {
        selectedItem = position
        notifyDataSetChanged()
    }

    fun getSelectedItem(): Int? = selectedItem

    override fun getItemCount() = entities.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sound, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = entities[position]
        // Rows are recycled, so the icon is set on every bind and never left from an earlier row.
        holder.icon.setVisible(position == selectedItem)
        holder.itemView.setOnClickListener {
            // The holder's current adapterPosition is read at tap time rather than the bound
            // position, so it stays right after items move. It can be RecyclerView.NO_POSITION
            // (-1) while the row is being removed.
            val clicked = holder.adapterPosition
            // Selection is updated before the callback, so onClick already sees the new value
            // through getSelectedItem.
            setSelectedItem(clicked)
            onClick(clicked)
        }
    }

    /**
     * Looks the views up once per holder, so binding does not search the row again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val icon: ImageView = view.findViewById(R.id.icon)
    }
}

/*
 * Binds plain strings into item_city rows through a ViewHolder that finds its title view once,
 * when the row is created.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R

/** Lists city titles; a tap hands its position to [onClick]. */
class CityAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<CityAdapter.ViewHolder>() {

    private var entities: MutableList<String> = mutableListOf()

    fun setEntities(entities: MutableList<String>) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show
        // only after another refresh.
        this.entities = entities
        notifyDataSetChanged()
    }

    override fun getItemCount() = entities.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_city, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = entities[position]
        // The position is read when tapped, so it matches the row's place at that moment.
        holder.itemView.setOnClickListener { onClick(holder.adapterPosition) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
    }
}

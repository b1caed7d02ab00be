/*
 * Binds one past appointment into a list row: business name, a date-and-time line, and a nested
 * list of its services. Like the current-item holder, it builds the nested adapter once in init,
 * replaces its entities on each bind, and reports row taps by adapter position.
 */
package ua.brilelia.core.history

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R
import ua.brilelia.core.business.adapters.BusinessServicesAdapter
import ua.brilelia.extension.toCamelCase
import ua.brilelia.extension.toDate
import ua.brilelia.extension.toService
import ua.brilelia.extension.toText
import unnamed.Appointment

class PastItemViewHolder(itemView: View, listener: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

    private lateinit var adapter: BusinessServicesAdapter

    init {
        setupAdapter()
        itemView.rootView.setOnClickListener {
            // Taps made while the row has no adapter position are dropped, so `listener` only gets
            // valid indexes.
            if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            listener(adapterPosition)
        }
    }

    private fun setupAdapter() {
        itemView.findViewById<RecyclerView>(R.id.pastServicesRecycler).layoutManager = LinearLayoutManager(itemView.context)
        // The nested adapter starts empty and is reused across binds.
        adapter = BusinessServicesAdapter(false, arrayListOf())
        itemView.findViewById<RecyclerView>(R.id.pastServicesRecycler).adapter = adapter
    }

    fun bind(appointment: Appointment) {
        itemView.findViewById<TextView>(R.id.pastItemTitle).text = appointment.business.name
        // Parses the "dd-MM-yyyy" date, formats it as day and month ("dd MMMM"), camel-cases it,
        // then appends a space and the time.
        itemView.findViewById<TextView>(R.id.pastDate).text = appointment.date.toDate("dd-MM-yyyy").toText("dd MMMM").toCamelCase() + " ${appointment.time}"

        // Replaces the nested list with this appointment's services, so nothing carries over from
        // an earlier bind of a recycled row.
        adapter.setEntities(appointment.services.map { it.toService() }.toMutableList())
    }
}

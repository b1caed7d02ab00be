/*
 * RecyclerView adapter that flattens appointments into one list of rows mixing header strings and
 * Appointment objects. The view type, holder and binding all follow from each row's runtime type
 * and, for appointments, from isPast. A click passes a position, and the appointment is looked up
 * in the rows at click time.
 */
package ua.brilelia.core.history

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R
import ua.brilelia.extension.isPast
import unnamed.Appointment
import unnamed.RowHolder

/** The history list: a header with the current appointments, then one with the past ones. */
class HistoryAdapter(private val listener: (Appointment) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds String headers and Appointment items; every row that is not a String is cast to
     * Appointment.
     */
    private val rows = mutableListOf<Any>()

    fun setAppointments(appointments: List<Appointment>, nowTitle: String, pastTitle: String) {
        // partition keeps the input order in both lists, e.g. [a(past), b, c(past)] gives past [a,
        // c] and current [b].
        val (past, current) = appointments.partition { it.isPast() }
        rows.clear()
        // A section and its header are added only when the section has items, so an empty input
        // leaves no rows and no headers.
        if (current.isNotEmpty()) rows.addAll(listOf(nowTitle) + current)
        if (past.isNotEmpty()) rows.addAll(listOf(pastTitle) + past)
        // The whole list is redrawn because the rows are rebuilt from scratch.
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = when (val row = rows[position]) {
        is String -> HEADER
        else -> if ((row as Appointment).isPast()) PAST else CURRENT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Reads rows when the click happens, so the position must fall inside the current rows and
        // point at an appointment.
        val open = { position: Int -> listener(rows[position] as Appointment) }
        return when (viewType) {
            HEADER -> RowHolder(inflater.inflate(R.layout.item_business_header, parent, false))
            PAST -> PastItemViewHolder(inflater.inflate(R.layout.item_history_past, parent, false), open)
            else -> CurrentItemViewHolder(inflater.inflate(R.layout.item_history_current, parent, false), open)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any holder other than the two item holders is a header, and its text goes into the
        // layout's headerTitle view.
        when (holder) {
            is CurrentItemViewHolder -> holder.bind(rows[position] as Appointment)
            is PastItemViewHolder -> holder.bind(rows[position] as Appointment)
            else -> holder.itemView.findViewById<TextView>(R.id.headerTitle).text = rows[position] as String
        }
    }

    private companion object {
        const val HEADER = 0
        const val CURRENT = 1
        const val PAST = 2
    }
}

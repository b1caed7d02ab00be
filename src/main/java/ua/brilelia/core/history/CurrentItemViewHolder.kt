/*
 * Binds one current appointment into a list row: business name and first image, date, time,
 * duration, a full weekday-and-date line, and a nested list of its services. The nested adapter is
 * created once per holder in init, and each bind only replaces its entities. A row tap reports the
 * holder's adapter position to `listener`.
 */
package ua.brilelia.core.history

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R
import ua.brilelia.core.business.adapters.BusinessServicesAdapter
import ua.brilelia.extension.durationText
import ua.brilelia.extension.toCamelCase
import ua.brilelia.extension.toDate
import ua.brilelia.extension.toPrettyText
import ua.brilelia.extension.toService
import ua.brilelia.extension.toText
import unnamed.Appointment
import unnamed.loadImage

class CurrentItemViewHolder(itemView: View, listener: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set by setupAdapter during init, so it is ready before any bind.
     */
    private lateinit var adapter: BusinessServicesAdapter

    init {
        setupAdapter()
        itemView.rootView.setOnClickListener {
            // Ignores taps while the row has no position, for example while it is being removed,
            // so `listener` only gets valid indexes.
            if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            listener(adapterPosition)
        }
    }

    private fun setupAdapter() {
        itemView.findViewById<RecyclerView>(R.id.servicesRecycler).layoutManager = LinearLayoutManager(itemView.context)
        // Starts with an empty list; bind fills it for each appointment.
        adapter = BusinessServicesAdapter(false, arrayListOf())
        itemView.findViewById<RecyclerView>(R.id.servicesRecycler).adapter = adapter
    }

    fun bind(appointment: Appointment) {
        itemView.findViewById<TextView>(R.id.title).text = appointment.business.name

        itemView.findViewById<AppCompatImageView>(R.id.imageView).scaleType = ImageView.ScaleType.CENTER_CROP
        // A business with no images leaves the picture empty.
        itemView.findViewById<AppCompatImageView>(R.id.imageView).loadImage(appointment.business.images.firstOrNull())

        itemView.findViewById<TextView>(R.id.dateLabel).text = appointment.startTime.toPrettyText()
        itemView.findViewById<TextView>(R.id.time).text = appointment.time

        itemView.findViewById<TextView>(R.id.duration).text = appointment.duration.durationText(itemView.context)
        // Parses the "dd-MM-yyyy" date twice, formats it once as the weekday name ("EEEE") and
        // once as day and month ("dd MMMM"), camel-cases each, and joins them with a comma.
        itemView.findViewById<TextView>(R.id.fullDate).text = "${appointment.date.toDate("dd-MM-yyyy").toText("EEEE").toCamelCase()}, ${appointment.date.toDate("dd-MM-yyyy").toText("dd MMMM").toCamelCase()}"

        // Converts each appointment service with toService and hands the list to the nested
        // adapter, replacing the previous row's services.
        adapter.setEntities(appointment.services.map { it.toService() }.toMutableList())
    }
}

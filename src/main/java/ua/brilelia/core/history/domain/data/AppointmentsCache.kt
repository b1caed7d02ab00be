package ua.brilelia.core.history.domain.data

import unnamed.Appointment

/** The history tab's appointments; the details screen edits them in place. */
object AppointmentsCache {
    val appointments: MutableList<Appointment> = mutableListOf()
}

/** A changed appointment, posted on the bus for the details screen and the cache. */
class AppointmentChangedEvent(val appointment: Appointment)

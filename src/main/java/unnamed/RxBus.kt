package unnamed

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** One app-wide event bus: screens post events that others observe by type. */
object RxBus {
    private val subject = PublishSubject.create<Any>().toSerialized()

    val bus: RxBus get() = this

    fun post(event: Any) = subject.onNext(event)

    fun <T : Any> observe(type: Class<T>): Observable<T> = subject.ofType(type)
}

/** An appointment canceled on the backend, posted for the history tab. */
class AppointmentCanceledEvent(val appointment: Appointment)

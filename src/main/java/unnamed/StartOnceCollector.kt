/*
 * Turns subscriber counts into a single START command, sent on the first positive count. The
 * shared flag blocks every later emission, and zero counts are ignored.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand

class StartOnceCollector(
    private val flagHolder: Ref.BooleanRef,
    private val collector: FlowCollector<SharingCommand>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        if (value > 0) {
            if (!flagHolder.element) {
                flagHolder.element = true
                collector.emit(SharingCommand.START)
            }
        }
    }
}

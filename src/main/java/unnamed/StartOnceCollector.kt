package unnamed

import kotlinx.coroutines.flow.FlowCollector

class StartOnceCollector(
    private val flagHolder: FlagHolder,
    private val collector: FlowCollector<SharingStartedMode>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // Counts of zero are ignored, and a later drop to zero never emits a stop.
        if (value > 0) {
            if (!flagHolder.started) {
                flagHolder.started = true
                collector.emit(SharingStartedMode.START)
            }
        }
    }
}

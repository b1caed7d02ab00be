package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

/**
 * This class defines a [LazilyStarted] strategy.
 * Sharing starts lazily when the first subscriber appears and never stops.
 */
class LazilyStarted : SharingStarted {

    /**
     * A new flag for each collection means every sharing run starts at most once.
     */
    override fun command(params: StateFlow<Int>): Flow<SharingCommand> = flow {
        val flagHolder = Ref.BooleanRef()
        params.collect(StartOnceCollector(flagHolder, this))
    }

    override fun toString(): String = "SharingStarted.Lazily"
}

package unnamed

import kotlinx.coroutines.internal.CLOSED
import kotlinx.coroutines.internal.Segment

/**
 * Holds either a [Segment] reference or the [CLOSED] marker without allocating a wrapper.
 */
@JvmInline
value class SegmentOrClosed<S : Segment<S>>(private val id: Any?) {
    /**
     * This is an unchecked cast, and it throws IllegalStateException when the holder is closed, so
     * check isClosed first.
     */
    val segment: S
        get() = if (id === CLOSED) error("Does not contain segment") else id as S

    val isClosed: Boolean
        get() = id === CLOSED
}

/*
 * Parses a state name case-insensitively into a constant; null or unmatched text yields DEFAULT.
 */
package ua.brilelia.core.history.domain.data

enum class HistoryItemState {
    CANCELED, CREATED, CONFIRMED, DONE, CHANGED, DEFAULT;

    companion object {
        fun fromString(state: String?): HistoryItemState =
            values().firstOrNull { it.name.equals(state, true) } ?: DEFAULT
    }
}

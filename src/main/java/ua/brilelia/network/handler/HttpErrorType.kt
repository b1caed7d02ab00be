/*
 * An error-type lookup whose only value, DEFAULT, is returned for every input.
 */
package ua.brilelia.network.handler

enum class HttpErrorType(private val value: String) {
    DEFAULT("");

    companion object {
        fun fromString(code: String): HttpErrorType =
            values().find { it.value.equals(code, true) } ?: DEFAULT
    }
}

/*
 * Maps HTTP status code strings to known error codes, using DEFAULT for any other string.
 */
package ua.brilelia.network.handler

enum class HttpErrorCode(val value: String) {
    ERROR_400("400"),
    ERROR_401("401"),
    ERROR_403("403"),
    ERROR_404("404"),
    ERROR_406("406"),
    ERROR_409("409"),
    DEFAULT("");

    companion object {
        /**
         * For example, "404" gives ERROR_404 and "500" gives DEFAULT.
         */
        fun fromString(code: String): HttpErrorCode =
            values().find { it.value.equals(code, true) } ?: DEFAULT
    }
}

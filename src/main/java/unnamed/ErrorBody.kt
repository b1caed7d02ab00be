package unnamed

/** The JSON body of a failed request. */
class ErrorBody(val error: String?) {
    companion object {
        @JvmStatic
        fun empty() = ErrorBody(null)
    }
}

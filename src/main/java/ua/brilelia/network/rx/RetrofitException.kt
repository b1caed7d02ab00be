/*
 * Wraps Retrofit call failures in one unchecked exception tagged by kind: HTTP for responses,
 * NETWORK for I/O failures, and UNEXPECTED for other throwables. The factory methods fill url and
 * response only for HTTP. The other kinds carry the original throwable as the cause and take its
 * message.
 */
package ua.brilelia.network.rx

import java.io.IOException
import retrofit2.Response

class RetrofitException(
    message: String?,
    @JvmField val url: String?,
    val response: Response<*>?,
    val kind: ErrorKind,
    exception: Throwable?
) : RuntimeException(message, exception) {

    enum class ErrorKind {
        NETWORK,
        HTTP,
        UNEXPECTED
    }

    companion object Factory {
        fun createHttpException(url: String, response: Response<*>?): RetrofitException {
            val code = response?.code()
            val message = response?.message()
            // With a null response, the message reads "null null".
            val text = "$code $message"
            return RetrofitException(text, url, response, ErrorKind.HTTP, null)
        }

        fun createNetworkException(exception: IOException): RetrofitException {
            return RetrofitException(exception.message, null, null, ErrorKind.NETWORK, exception)
        }

        fun createUnexpectedException(exception: Throwable): RetrofitException {
            return RetrofitException(exception.message, null, null, ErrorKind.UNEXPECTED, exception)
        }
    }
}

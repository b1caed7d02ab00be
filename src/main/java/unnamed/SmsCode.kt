package unnamed

import java.net.HttpURLConnection.HTTP_CONFLICT
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import retrofit2.HttpException

/**
 * The backend's answer to a request that needs an SMS code: false when it has just sent one (401),
 * true when the code given was wrong (409), null for any other failure.
 */
fun Throwable.smsCodeRequest(): Boolean? = when ((this as? HttpException)?.code()) {
    HTTP_UNAUTHORIZED -> false
    HTTP_CONFLICT -> true
    else -> null
}

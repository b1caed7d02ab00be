package unnamed

import retrofit2.HttpException

/**
 * The backend's answer to a request that needs an SMS code: false when it has just sent one (401),
 * true when the code given was wrong (409), null for any other failure.
 */
fun Throwable.smsCodeRequest(): Boolean? = when ((this as? HttpException)?.code()) {
    401 -> false
    409 -> true
    else -> null
}

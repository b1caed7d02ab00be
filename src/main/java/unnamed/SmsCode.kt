package unnamed

import retrofit2.HttpException
import ua.brilelia.core.confirmation.presentation.ConfirmationPresenterImpl.Companion.INCORRECT_CODE
import ua.brilelia.core.confirmation.presentation.ConfirmationPresenterImpl.Companion.UNAUTHORIZED_CODE

/**
 * The backend's answer to a request that needs an SMS code: false when it has just sent one (401),
 * true when the code given was wrong (409), null for any other failure.
 */
fun Throwable.smsCodeRequest(): Boolean? = when ((this as? HttpException)?.code()) {
    UNAUTHORIZED_CODE -> false
    INCORRECT_CODE -> true
    else -> null
}

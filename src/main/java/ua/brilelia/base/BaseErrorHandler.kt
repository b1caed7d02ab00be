/*
 * Base for handlers that map a RetrofitException onto a BaseView screen. The error code comes from
 * the trimmed exception message. handleError reports nothing handled unless a subclass overrides
 * it. parseErrorBody reads the HTTP error body into an ErrorBody only when it is declared as JSON.
 * Every other path logs a warning and returns ErrorBody.empty().
 */
package ua.brilelia.base

import com.google.gson.Gson
import okhttp3.ResponseBody
import ua.brilelia.network.handler.HttpErrorCode
import ua.brilelia.network.rx.RetrofitException
import unnamed.BaseView
import unnamed.ErrorBody
import unnamed.Logger
import java.io.IOException

abstract class BaseErrorHandler<T : BaseView>(private val exception: RetrofitException, val errorView: T) {

    private val errorCode: HttpErrorCode
        get() = exception.message?.trim().let { HttpErrorCode.fromString(it.orEmpty()) }

    open fun handleError(): Boolean = false

    private fun jsonMimeType(responseBody: ResponseBody): Boolean {
        // A missing content type gives null, which never equals "json". The subtype is compared
        // without regard to case.
        return responseBody.contentType()?.subtype().equals("json", ignoreCase = true)
    }


    fun parseErrorBody(): ErrorBody {
        val body: ResponseBody? = exception.response?.errorBody()
        if (body != null) {
            if (jsonMimeType(body)) {
                try {
                    // string() reads up the response body, so it can be parsed only once per
                    // exception.
                    return Gson()
                        .fromJson(body.string(), ErrorBody::class.java)

                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            // This is also reached after an IOException from reading a JSON body, not only for
            // other content types.
            Logger.w(TAG, "MIME type is not application/json or absent")
        }
        Logger.w(TAG, "Can't parse error body")
        return ErrorBody.empty()
    }

    companion object {
        private const val TAG = "BaseErrorHandler"
    }

}

// Stand-in for Cloud Functions for Firebase's client API (com.google.firebase.functions): only
// what the app calls, FirebaseFunctions.getInstance().getHttpsCallable(name).call(data) giving a
// Task<HttpsCallableResult> with .data. Own code, written from the app's callers. The call really
// runs a function registered on the stand-in server (stubs.firebase.StubBackend.registerFunction;
// "checkPin" is there by default and compares data["pin"] with the PIN in the data file's
// settings). Unknown names fail NOT_FOUND; StubBackend.online = false fails UNAVAILABLE.
//
// Tasks: the function runs during call() and an already-completed Task is returned. Listeners
// added without an executor run later, posted to the main looper by play-services-tasks.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import stubs.firebase.StubBackend

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instance
    }
}

class HttpsCallableReference internal constructor(val name: String) {

    fun call(data: Any?): Task<HttpsCallableResult> = try {
        Tasks.forResult(HttpsCallableResult(StubBackend.runFunction(name, data)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun call(): Task<HttpsCallableResult> = call(null)
}

/** What the function returned, after its JSON trip (maps, lists, strings, numbers, booleans). */
class HttpsCallableResult internal constructor(val data: Any?)

/** A failed callable; [code] says why, [details] carries any extra data the function gave. */
class FirebaseFunctionsException @JvmOverloads constructor(
    message: String,
    val code: Code,
    val details: Any?,
    cause: Throwable? = null
) : Exception(message, cause) {
    enum class Code {
        INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED, INTERNAL, UNAVAILABLE
    }
}

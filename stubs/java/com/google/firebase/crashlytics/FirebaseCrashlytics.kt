// Stand-in for Firebase Crashlytics' client API (com.google.firebase.crashlytics.
// FirebaseCrashlytics): only what the app calls, getInstance() and recordException(throwable),
// plus log(message), setCustomKey(key, value) and setUserId(id) for the same kind of reporting.
// Own code, written from the app's callers (AlarmWorker, WorkerDownService, UserFragment,
// SoundService). Nothing is uploaded: reports are kept in memory for runs and tests
// (recordedExceptions(), logs(), customKeys()) and the exception is also written to the Android
// log. stubs.firebase.StubBackend.reset() clears the records.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    /** A non-fatal report: the exception plus the logs and keys set at the time. */
    data class Report(val throwable: Throwable, val logs: List<String>, val customKeys: Map<String, String>)

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "Non-fatal recorded", throwable)
        synchronized(lock) { reports.add(Report(throwable, ArrayList(logs), LinkedHashMap(keys))) }
    }

    fun log(message: String) {
        synchronized(lock) { logs.add(message) }
    }

    fun setUserId(identifier: String) = setCustomKey(USER_ID_KEY, identifier)

    fun setCustomKey(key: String, value: String) {
        synchronized(lock) { keys[key] = value }
    }

    fun setCustomKey(key: String, value: Boolean) = setCustomKey(key, value.toString())
    fun setCustomKey(key: String, value: Int) = setCustomKey(key, value.toString())
    fun setCustomKey(key: String, value: Long) = setCustomKey(key, value.toString())
    fun setCustomKey(key: String, value: Float) = setCustomKey(key, value.toString())
    fun setCustomKey(key: String, value: Double) = setCustomKey(key, value.toString())

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private const val USER_ID_KEY = "userId"
        private val lock = Any()
        private val instance = FirebaseCrashlytics()
        private val reports = ArrayList<Report>()
        private val logs = ArrayList<String>()
        private val keys = LinkedHashMap<String, String>()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance

        /** Every exception recorded so far, oldest first. */
        @JvmStatic
        fun recordedExceptions(): List<Throwable> = synchronized(lock) { reports.map { it.throwable } }

        @JvmStatic
        fun reports(): List<Report> = synchronized(lock) { ArrayList(reports) }

        @JvmStatic
        fun logs(): List<String> = synchronized(lock) { ArrayList(logs) }

        @JvmStatic
        fun customKeys(): Map<String, String> = synchronized(lock) { LinkedHashMap(keys) }

        @JvmStatic
        fun resetRecords() {
            synchronized(lock) {
                reports.clear()
                logs.clear()
                keys.clear()
            }
        }
    }
}

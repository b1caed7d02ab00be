// Stand-in for androidx.hilt:hilt-work's WorkerAssistedFactory: the per-worker factory a
// Dagger component puts in the map HiltWorkerFactory is built from, creating the worker from the
// two assisted arguments WorkManager supplies. Own code, written from the app's callers.
package androidx.hilt.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

interface WorkerAssistedFactory<T : ListenableWorker> {
    fun create(appContext: Context, parameters: WorkerParameters): T
}

// Stand-in for androidx.hilt:hilt-work's HiltWorkerFactory: a real androidx.work.WorkerFactory
// (WorkManager 2.8.1) built from a map of worker class name -> Provider of WorkerAssistedFactory.
// createWorker looks the class name up and builds the worker through its factory; for a name not
// in the map it returns null, so WorkManager falls back to its default reflective creation (a
// (Context, WorkerParameters) constructor). Own code, written from the app's callers
// (BrileliaApplication, DaggerBrileliaComponent).
package androidx.hilt.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import javax.inject.Provider

class HiltWorkerFactory(
    private val workerFactories: Map<String, @JvmSuppressWildcards Provider<WorkerAssistedFactory<out ListenableWorker>>>
) : WorkerFactory() {

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        val provider = workerFactories[workerClassName] ?: return null
        return provider.get().create(appContext, workerParameters)
    }
}

// Stand-in for the Dagger-generated provider of hilt-work's WorkerFactoryModule: the static
// provideFactory(map) that a component calls to make its HiltWorkerFactory, as
// ua/brilelia/DaggerBrileliaComponent.java does with provideFactory(ImmutableMap.of()). Own
// code, written from that caller.
package androidx.hilt.work

import androidx.work.ListenableWorker
import javax.inject.Provider

object WorkerFactoryModule_ProvideFactoryFactory {

    @JvmStatic
    fun provideFactory(
        workerFactories: Map<String, @JvmSuppressWildcards Provider<WorkerAssistedFactory<out ListenableWorker>>>
    ): HiltWorkerFactory = HiltWorkerFactory(workerFactories)
}

// Stand-in for androidx.hilt:hilt-work's @HiltWorker annotation: marks a ListenableWorker whose
// constructor is @AssistedInject, for the worker-factory map HiltWorkerFactory is built from. Own
// code, written from the app's use (ua/brilelia/network/workers/AlarmWorker.kt); no annotation
// processor reads it here: the app's hand-written Dagger component supplies the map.
package androidx.hilt.work

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
@MustBeDocumented
annotation class HiltWorker

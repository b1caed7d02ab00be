package unnamed

import ua.brilelia.network.rx.RetrofitException

/** What a screen shows for progress, messages and failed requests. */
interface BaseView {
    fun showProgress(visible: Boolean)
    fun showToast(message: String)
    fun showAlert(title: String, message: String, action: () -> Unit)
    fun showMessage(title: String, message: String) = showAlert(title, message) {}
    fun networkError()
    fun httpError(e: RetrofitException)
    fun unexpectedError(e: RetrofitException)
}

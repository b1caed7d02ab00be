package unnamed

import ua.brilelia.base.BaseErrorHandler
import ua.brilelia.network.rx.RetrofitException

/** Shows a failed request's error text, from its JSON body where it has one. */
class RetrofitErrorHandler(exception: RetrofitException, view: BaseView) :
    BaseErrorHandler<BaseView>(exception, view) {

    init {
        if (!handleError()) {
            errorView.showProgress(false)
            errorView.showToast(parseErrorBody().error ?: exception.message.orEmpty())
        }
    }
}

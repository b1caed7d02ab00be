/*
 * Runs a three-page sign-in. The first submit sends name, phone and email without a code. When
 * that call fails and smsCodeRequest maps the error to false, the code page opens. Submitting the
 * code repeats the same request with the code added. Success stores the returned user in prefs and
 * shows the finish page, whose action closes the activity.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import ua.brilelia.R
import ua.brilelia.extension.setVisible
import ua.brilelia.extension.trimmedString
import ua.brilelia.extension.validateFullName
import ua.brilelia.extension.validatePhone

/**
 * Signs a user in by phone, confirmed by the SMS code the backend sends, as a booking confirms a
 * guest; the user is stored and the finish page's action closes the screen.
 */
class LoginFragment : BaseFragment() {

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View =
        inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first submit sends no code, which asks the backend for one.
        view.findViewById<View>(R.id.bottomSelect).setOnClickListener { login(null) }
        view.findViewById<View>(R.id.confirmAction).setOnClickListener {
            // Name, phone and email are read again here, along with the typed code.
            login(view.findViewById<EditText>(R.id.codeEdit).text.toString())
        }
        view.findViewById<View>(R.id.finishAction).setOnClickListener { requireActivity().finish() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    private fun login(code: String?) {
        val fullName = requireView().findViewById<EditText>(R.id.fullName)
        val phone = requireView().findViewById<EditText>(R.id.phone)
        // The checks run in order, and the first that fails shows its toast and stops; blank
        // fields are caught before the name and phone format checks.
        if (fullName.trimmedString.isEmpty() || phone.trimmedString.isEmpty()) return showToast(getString(R.string.auth_confirmation_info_check))
        if (!fullName.validateFullName()) return showToast(R.string.error_incorrect_name_length)
        if (!phone.validatePhone()) return showToast(getString(R.string.auth_phone_incorrect))
        val app = AppComponent.of(requireContext())
        // The phone is typed without its country code, which is added here: "501234567" is sent as
        // "+380501234567".
        val request = LoginRequest("+380${phone.trimmedString}", fullName.trimmedString,
            requireView().findViewById<EditText>(R.id.email).trimmedString, code)
        disposables.add(app.restApi().userApi.login(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ user ->
                app.prefs().user = user
                show(R.id.finishLayout)
            }, { throwable ->
                when (throwable.smsCodeRequest()) {
                    // false means the code was sent, so the code page opens; true means the given
                    // code was rejected; null means the error is not about the code and goes to
                    // ErrorHandler.
                    false -> {
                        showToast(R.string.auth_code_sent)
                        show(R.id.confirmLayout)
                    }
                    true -> showToast(R.string.auth_error_code)
                    null -> ErrorHandler(throwable, this)
                }
            }))
    }

    /** Shows one of the form, the code and the finish pages. */
    private fun show(page: Int) = listOf(R.id.registerLayout, R.id.confirmLayout, R.id.finishLayout).forEach {
        // Exactly one of the three pages is visible after each call.
        requireView().findViewById<View>(it).setVisible(it == page)
    }
}

/*
 * Login screen: injects itself through the shared component, then loads the results layout and
 * shows a LoginFragment in it.
 */
package ua.brilelia.core.auth

import android.os.Bundle
import ua.brilelia.R
import ua.brilelia.base.BaseDaggerActivity
import unnamed.Injector
import unnamed.LoginFragment

class LoginActivity : BaseDaggerActivity() {

  override fun inject() {
    Injector.component().injectLogin(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_results)
    replaceFragment(LoginFragment())
  }
}

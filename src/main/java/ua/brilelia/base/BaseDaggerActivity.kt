package ua.brilelia.base

import android.os.Bundle

abstract class BaseDaggerActivity : BaseActivity() {

  abstract fun inject()

  /**
   * Injection runs inside super.onCreate, so subclass code after its own super call sees injected
   * fields.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    inject()
  }
}

/*
 * Base for activities that inject themselves: onCreate runs super.onCreate and then inject(), and
 * generatedComponent() hands out a component that is built lazily on first request.
 */
package ua.brilelia.base

import android.os.Bundle
import dagger.hilt.internal.GeneratedComponentManager
import unnamed.ActivityComponent

abstract class BaseDaggerActivity : BaseActivity(), GeneratedComponentManager<Any> {

  /** The activity's component, for the injected fragments it hosts. */
  private val component by lazy { ActivityComponent.of(this) }

  override fun generatedComponent(): Any = component

  abstract fun inject()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    inject()
  }
}

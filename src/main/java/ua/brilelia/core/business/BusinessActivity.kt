/*
 * Hosts a business detail screen opened from an intent whose extras carry the business, its id and
 * a search-results flag. The KEY_SCREEN extra picks the flow: HISTORY_REPEAT replaces the content
 * with the detail and then adds staff and date picker screens. Any other value, or none, clears
 * FilterRegistry and adds only the detail. FilterRegistry is cleared again on destroy, and a
 * non-null close request seen on resume finishes the activity.
 */
package ua.brilelia.core.business

import android.os.Bundle
import ua.brilelia.R
import ua.brilelia.base.BaseDaggerActivity
import ua.brilelia.core.datepicker.DatepickerFragment
import ua.brilelia.core.staff.StaffFragment
import unnamed.AnimationType
import unnamed.FilterRegistry
import unnamed.Injector

class BusinessActivity : BaseDaggerActivity() {

  companion object {
    const val KEY_SCREEN = "KEY_SCREEN"

    enum class Screen { HISTORY_REPEAT }
  }

  override fun inject() {
    Injector.component().injectBusiness(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_results)

    // A missing KEY_SCREEN gives null and falls to the else branch, but the extras themselves must
    // still be present, since both branches read them with !!.
    when (intent.extras?.getSerializable(KEY_SCREEN) as Screen?) {
      Screen.HISTORY_REPEAT -> {
        replaceFragment(
          BusinessDetailFragment.newInstance(
            intent.extras!!.getParcelable("KEY_BUSINESS"),
            intent.extras!!.getString("KEY_BUSINESS_ID"),
            intent.extras!!.getBoolean("KEY_BUSINESS_SEARCH_RESULTS"),
          ),
          false
        )
        addFragment(StaffFragment(), true, animation = AnimationType.TO_RIGHT)
        addFragment(DatepickerFragment(), true, animation = AnimationType.TO_RIGHT)
      }
      else -> {
        FilterRegistry.instance().clear()
        addFragment(
          BusinessDetailFragment.newInstance(
            intent.extras!!.getParcelable("KEY_BUSINESS"),
            intent.extras!!.getString("KEY_BUSINESS_ID"),
            intent.extras!!.getBoolean("KEY_BUSINESS_SEARCH_RESULTS"),
          ),
          false
        )
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    FilterRegistry.instance().clear()
  }

  override fun onResume() {
    super.onResume()
    FilterRegistry.closeRequest()?.let {
      finish()
    }
  }
}

/*
 * Hosts GlobalSearchFragment and closes itself on resume once GlobalSearchState reports a
 * selection.
 */
package ua.brilelia.core.global_search

import android.os.Bundle
import ua.brilelia.R
import ua.brilelia.base.BaseDaggerActivity
import unnamed.AppInjector
import unnamed.GlobalSearchFragment
import unnamed.GlobalSearchState

class GlobalSearchActivity : BaseDaggerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_results)
        replaceFragment(GlobalSearchFragment())
    }

    override fun onResume() {
        super.onResume()
        // Returning here after a selection was made finishes the activity instead of showing
        // search again.
        if (GlobalSearchState.selected() != null) finish()
    }

    override fun inject() {
        AppInjector.component().inject(this)
    }
}

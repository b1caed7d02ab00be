/*
 * Hosts the service filter list, passing the type id from its launching intent on to
 * ServiceFilterFragment.
 */
package ua.brilelia.core.listing.service_filter

import android.os.Bundle
import ua.brilelia.R
import ua.brilelia.base.BaseDaggerActivity
import unnamed.ServiceFilterInjector

class ServiceFilterActivity : BaseDaggerActivity() {

    override fun inject() {
        ServiceFilterInjector.create().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_results)
        // The extra is required: a launch without KEY_TYPE_ID fails here.
        val typeId = intent.getStringExtra("KEY_TYPE_ID")!!
        replaceFragment(ServiceFilterFragment.newInstance(typeId))
    }

}

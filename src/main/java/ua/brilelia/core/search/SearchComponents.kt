package ua.brilelia.core.search

import ua.brilelia.BrileliaApplication
import ua.brilelia.base.BaseActivity
import unnamed.AppComponent

// The search screen's older entry point (app.components) onto the one app component.

val BaseActivity.app: BrileliaApplication get() = application as BrileliaApplication

val BrileliaApplication.components: SearchComponents get() = SearchComponents(this)

class SearchComponents(private val app: BrileliaApplication) {
    fun searchComponent() = this

    fun inject(activity: SearchActivity) {
        activity.appComponent = AppComponent.of(app)
    }

    fun releaseSearchComponent() {}
}

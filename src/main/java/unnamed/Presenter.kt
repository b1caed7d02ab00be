package unnamed

import ua.brilelia.core.splash.domain.data.SupportedCity

/** The cities screen: the splash and the home tab show the fetched config through it. */
interface SplashView : BaseView {
    fun showConfig()
    fun showCustomLocations(listLocations: List<SupportedCity>)
}

/** Fetches the cities and checks the PIN for the custom cities. */
interface Presenter {
    fun attachView(view: SplashView)
    fun configFetched()
    fun checkPin(confirmationNumber: String)
}

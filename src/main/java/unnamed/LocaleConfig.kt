package unnamed

import java.util.Locale

/** The app's language for dates: Ukrainian. */
class LocaleConfig private constructor() {
    fun defaultLocale(): Locale = Locale("uk")

    companion object {
        val instance = LocaleConfig()
    }
}

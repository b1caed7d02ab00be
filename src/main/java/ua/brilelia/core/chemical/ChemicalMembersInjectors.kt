/*
 * Field setters that put the PrefsManager into the two chemical fragments; @JvmStatic lets Java
 * code call them as static methods.
 */
package ua.brilelia.core.chemical

import ua.brilelia.base.storage.PrefsManager

object ChemicalAreaFragment_MembersInjector {
    @JvmStatic
    fun injectPrefs(instance: ChemicalAreaFragment, prefs: PrefsManager) {
        instance.prefs = prefs
    }
}

object ChemicalInfoFragment_MembersInjector {
    @JvmStatic
    fun injectPrefs(instance: ChemicalInfoFragment, prefs: PrefsManager) {
        instance.prefs = prefs
    }
}

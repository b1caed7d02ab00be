/*
 * Click callback for review items that ignores the index it receives.
 */
package ua.brilelia.core.business

object ReviewItemCallback: (Int) -> Unit {
    override fun invoke(index: Int) {
    }
}

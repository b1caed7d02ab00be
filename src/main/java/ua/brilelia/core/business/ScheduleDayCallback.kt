/*
 * Click callback for schedule days that ignores the index it receives.
 */
package ua.brilelia.core.business

object ScheduleDayCallback : (Int) -> Unit {
    override fun invoke(index: Int) = Unit
}

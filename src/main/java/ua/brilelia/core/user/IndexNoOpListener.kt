package ua.brilelia.core.user

// Item clicks are ignored on the reviews screen.
object IndexNoOpListener : (Int) -> Unit {

    /**
     * Ignores the index, so one shared instance serves every caller.
     */
    override fun invoke(index: Int) {}
}

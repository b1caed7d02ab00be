package unnamed

/** A callback taking one value. */
typealias OneArgFunction<T> = (T) -> Unit

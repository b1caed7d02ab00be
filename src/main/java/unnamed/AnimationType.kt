package unnamed

/** How a fragment transaction animates: OPEN fades in, TO_RIGHT slides from the right, NONE not at all. */
enum class AnimationType { OPEN, TO_RIGHT, NONE }

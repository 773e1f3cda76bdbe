package modes

/** How the route is entered: the classic map screens, or the route editor with separate speed input. */
enum class NavMode { CLASSIC, SEPARATE_SPEED_INPUT_FRAGMENT }

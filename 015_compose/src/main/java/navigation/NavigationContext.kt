package navigation

import org.jetbrains.crystal.EventGenerator

/**
 * Contains parameters passed to [onAfterNavigate]
 */
data class NavigationContext(
  val from: Screen,
  val to: Screen,
  val generator: EventGenerator,
)

package navigation

import com.jetbrains.toolbox.analytics.EventGenerator

/**
 * Contains parameters passed to [onAfterNavigate]
 */
data class NavigationContext(
  val from: Screen,
  val to: Screen,
  val generator: EventGenerator,
)

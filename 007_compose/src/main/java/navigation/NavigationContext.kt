package navigation

import com.jetbrains.toolbox.analytics.EventGenerator

public data class NavigationContext(

	public val from: Screen,

	public val to: Screen,

	public val generator: EventGenerator,
)

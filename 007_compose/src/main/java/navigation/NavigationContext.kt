/*
 * Holds the screens a navigation step left and reached, plus its event generator.
 */
package navigation

import org.jetbrains.crystal.EventGenerator

public data class NavigationContext(

	public val from: Screen,

	public val to: Screen,

	public val generator: EventGenerator,
)

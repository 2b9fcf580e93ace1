/*
 * Holds the data for uninstalling one tool; remove defaults to false and the generator to mouse.
 */
package compose.components

import org.jetbrains.crystal.EventGenerator

data class ToolUninstallInfo(
    val name: String,
    val applicationType: String,
    val channelId: String,
    val remove: Boolean = false,
    val eventGenerator: EventGenerator = EventGenerator.Mouse
)

package compose.components

import com.jetbrains.toolbox.analytics.EventGenerator

data class ToolUninstallInfo(
    val name: String,
    val applicationType: String,
    val channelId: String,
    val remove: Boolean = false,
    val eventGenerator: EventGenerator = EventGenerator.Mouse
)

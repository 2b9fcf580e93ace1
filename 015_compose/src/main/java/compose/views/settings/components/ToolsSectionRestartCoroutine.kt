/*
 * Applies a new restart-dock flag by passing updateSettings a ToolsSectionRestartLambda that holds
 * it. update must run from a coroutine.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager

internal class ToolsSectionRestartCoroutine constructor(
    val settingsManager: SettingsManager,
    val newValue: Boolean
) {
    suspend fun update() {
        settingsManager.updateSettings(ToolsSectionRestartLambda(newValue))
    }
}

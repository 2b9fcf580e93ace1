/*
 * Applies a new shell-scripts flag by passing updateSettings a ToolsSectionShellLambda that holds
 * it. update must run from a coroutine.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager

internal class ToolsSectionShellCoroutine constructor(
    val settingsManager: SettingsManager,
    val enabled: Boolean
) {
    suspend fun update() {
        settingsManager.updateSettings(ToolsSectionShellLambda(enabled))
    }
}

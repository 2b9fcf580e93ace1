/*
 * Hands a new tools install location to the application manager inside a launched coroutine, so
 * invoke returns without waiting.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.ApplicationManager

import kotlinx.coroutines.launch

class ToolsSectionInstallLocationHandler(private val applicationManager: ApplicationManager) {
    operator fun invoke(newLocation: String) {
        applicationManager.launch {
            applicationManager.updateToolsInstallLocation(newLocation)
        }
    }
}

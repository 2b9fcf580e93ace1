/*
 * Builds a string callback that passes each chosen install location to the application manager on
 * a coroutine.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.ApplicationManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private object InstallLocationLambda {
    operator fun invoke(applicationManager: ApplicationManager): (String) -> Unit {
        return {
            // Launching in GlobalScope returns at once, so the callback never waits for the update
            // to finish.
            GlobalScope.launch {
                applicationManager.updateToolsInstallLocation(it)
            }
            Unit
        }
    }
}

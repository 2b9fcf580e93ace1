/*
 * Suspending action that ignores the CoroutineScope it receives and calls
 * updateAllInstalledApplications on applicationManager, suspending until that call returns.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import kotlinx.coroutines.CoroutineScope

internal class ToolsListUpdateAll(private val applicationManager: ApplicationManager) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        applicationManager.updateAllInstalledApplications()
    }
}

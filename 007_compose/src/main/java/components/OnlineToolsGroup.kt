/*
 * Emits one OnlineTool row per local entry, keying each row by application type and channel so it
 * keeps its remembered state when the list reorders. Each row gets an uninstall handler that
 * writes the chosen ToolUninstallInfo into the shared uninstallingToolState. It also gets a
 * ToolLaunchCallback built from the launch hooks, both managers, the entry and the current OS
 * integration. A spacer follows the rows only when the available group is visible.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.ToolUninstallInfo
import org.jetbrains.crystal.layout.CollapsibleColumnScope

class OnlineToolsGroup(
    private val onlineTools: List<ApplicationManagerModelLocalEntryModel>,
    private val uninstallingToolState: MutableState<ToolUninstallInfo?>,
    private val availableGroupVisible: Boolean,
    private val onToolLaunching: () -> Unit,
    private val applicationManager: ApplicationManager,
    private val statisticsManager: StatisticsManager,
    private val onToolLaunched: () -> Unit
) {
    @Composable
    operator fun invoke(scope: CollapsibleColumnScope) {
        val osIntegrationManager = LocalOsIntegration.current
        onlineTools.forEach { localEntry ->
            key(ApplicationIdAndChannel(localEntry.feedItem.applicationType, localEntry.channelId)) {
                // The lambda is remembered per key and rebuilt only when the state object itself
                // changes, so its identity stays stable across recompositions.
                val onUninstall = remember(uninstallingToolState) {
                    { info: ToolUninstallInfo -> uninstallingToolState.value = info }
                }

                OnlineTool(localEntry, onUninstall, ToolLaunchCallback(onToolLaunching, applicationManager, statisticsManager, localEntry, osIntegrationManager, onToolLaunched))
            }
        }

        if (availableGroupVisible) {
            ToolsGroupSpacer()
        }
    }
}

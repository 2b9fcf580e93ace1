/*
 * Renders a fixed-height footer for a remote tool entry that shows either an install button or
 * install progress. It collects the application manager's state and finds the local entry matching
 * this tool and build. That entry's progress decides which of two fading layers is visible.
 * Clicking the button starts the install in the manager's coroutine scope, then calls the caller's
 * callback.
 */
package compose.views.tools.available.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.i18n.tra
import org.jetbrains.crystal.animations.FadeInOut
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import jewel.Button
import org.jetbrains.crystal.geometry.unit
import kotlinx.coroutines.launch

@Composable
fun ToolInstallFooter(
    tool: ApplicationManagerModelRemoteEntryModel,
    version: ApplicationManagerModelRemoteFeedItem = tool.feedItem,
    displayVersion: Boolean = true,
    onInstallEvent: () -> Unit = {},
) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    val state by applicationManager.state.collectAsState()
    // Matching uses version.build, so a non-default version passed in is tracked separately from
    // tool.feedItem.
    val localEntry = state.matchLocalEntry(tool, version.build)
    val progress = localEntry?.progress

    // Recomputed only when the progress or the number of installed builds changes
    val installedRemembered = remember(progress, tool.installedBuilds.size) {
        // True only when no install is running and this build is already installed. In that case
        // neither layer is visible and the footer is empty.
        mutableStateOf(progress == null && tool.installedBuilds.contains(version.build))
    }

    Box(modifier = Modifier.fillMaxWidth().height(3.5.unit), contentAlignment = Alignment.CenterStart) {
        // The button shows only while nothing is installing and the build is not installed.
        FadeInOut(progress == null && !installedRemembered.value) {
            val text = when {
                // The label depends on online status and displayVersion. When the version is
                // displayed, version.nameAndVersion is passed as a named argument.
                tool.isOnline -> if (displayVersion) {
                    i18n.tra("", "" to version.nameAndVersion)
                } else {
                    i18n.tr("")
                }

                else -> if (displayVersion) {
                    i18n.tra("", "" to version.nameAndVersion)
                } else {
                    i18n.tr("")
                }
            }
            Button(text, {
                // The install is launched asynchronously, so onInstallEvent runs right after
                // scheduling, before the install finishes.
                applicationManager.launch {
                    applicationManager.installApplication(version.applicationType, version.build)
                }
                onInstallEvent()
            }, primary = true)
        }

        FadeInOut(progress != null) {
            // The local check lets progress smart-cast to non-null for InstallProgress.
            if (progress != null) {
                InstallProgress(progress)
            }
        }
    }
}

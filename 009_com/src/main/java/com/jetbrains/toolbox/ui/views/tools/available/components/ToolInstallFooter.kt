/*
 * Renders a tool's install footer in three Compose variants, each stacking an install button and
 * an install-progress indicator in one fixed-height box and fading between them. The first variant
 * reads the application manager's state itself, decides from the matching local entry whether an
 * install is running, and launches the install on the manager's scope. The other two decide from a
 * channel state the caller passes in and hand install and cancel back through callbacks. In those
 * two, progress shows only when the tool is not installed and its channel is in a state other than
 * idle, refreshing, applying configurator or uninstalling.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.ToolInstallFooterViewState

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

/**
 * Render the Install tool button. When clicked this button will start the download and installation of the given tool.
 * If the tool is already installed, the button is hidden.
 *
 * @param tool the tool to render this button for
 * @param version the specific version to install, tool.feedItem if not given
 * @param displayVersion whether the name and version of the tool is rendered as part of the buttons label
 */
@Composable
fun ToolInstallFooter(
    tool: ApplicationManagerModelRemoteEntryModel,
    version: ApplicationManagerModelRemoteFeedItem? = tool.feedItem,
    displayVersion: Boolean = true,
    onInstallEvent: (() -> Unit)? = {}
) {
    // A null version throws here, so calling without a version requires tool.feedItem to be
    // non-null.
    val toolChannelVersion = version!!
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    val allTools = applicationManager.state.collectAsState().value
    val localTool = allTools.matchLocalEntry(tool, toolChannelVersion.build)
    // A null progress means no install is running for this build, whether no local entry matched
    // or the entry reports none.
    val progress = localTool?.progress

    // Recomputed only when progress or the count of installed builds changes, since the size, not
    // the list itself, is the key. A build counts as installed only while no progress is reported.
    val toolAlreadyInstalled by remember(progress, tool.installedBuilds.size) {
        mutableStateOf(progress == null && tool.installedBuilds.contains(toolChannelVersion.build))
    }

    Box(modifier = Modifier.fillMaxWidth().height(3.5.unit), contentAlignment = Alignment.CenterStart) {
        // The button shows only when nothing is in progress and the build is not installed. If the
        // build is installed and idle, both children fade out and the box stays empty.
        FastFadeInOut(progress == null && !toolAlreadyInstalled) {
            Button(if (displayVersion) i18n.tr("Install {{appName}}", "appName" to toolChannelVersion.nameAndVersion) else i18n.tr("Install"), onClick = {
                applicationManager.launch {
                    // The install runs in a coroutine on the manager's scope, so onInstallEvent
                    // fires right after the click without waiting for the install to finish.
                    applicationManager.installApplication(toolChannelVersion.applicationType, toolChannelVersion.build)
                }
                onInstallEvent?.invoke()
            }, primary = true)
        }

        FastFadeInOut(progress != null) {
            // Progress is checked again inside the lambda so that the smart cast gives
            // InstallProgress a non-null value.
            if (progress != null) {
                InstallProgress(progress)
            }
        }
    }
}

/**
 * Overload of [ToolInstallFooter] that renders from a view state provided by the caller.
 */
@Composable
fun ToolInstallFooter(
    viewState: ToolInstallFooterViewState,
    install: (DistributionId, FusEnums.UIGenerator) -> Unit,
    onCancel: (ChannelId, FusEnums.UIGenerator) -> Unit
) {
    val i18n = LocalI18n.current

    val channelState = viewState.channelState
    // For example, installed = true hides progress whatever the state, and a null or Idle channel
    // state also hides it. A downloading-type state on an uninstalled tool shows it.
    val displayProgress = !viewState.installed &&
            channelState != null &&
            channelState !is ChannelState.Idle &&
            channelState !is ChannelState.Refreshing &&
            channelState !is ChannelState.ApplyingConfigurator &&
            channelState !is ChannelState.Uninstalling

    Box(modifier = Modifier.fillMaxWidth().height(3.5.unit), contentAlignment = Alignment.CenterStart) {
        // The button and the progress are driven by opposite flags, so exactly one of them is
        // visible.
        FastFadeInOut(!displayProgress) {

            Button(
                if (viewState.displayVersion) i18n.tr("Install {{appName}}", "appName" to "${viewState.toolName} ${viewState.versionName}") else i18n.tr("Install"),
                onClick = {
                    install(viewState.distributionId, FusEnums.UIGenerator.MOUSE)
                },
                modifier = Modifier.testTag("installButton"),
                primary = true
            )
        }

        FastFadeInOut(displayProgress) {
            // Both the let and the fade flag check for null, and a null state already makes
            // displayProgress false.
            channelState?.let {
                InstallProgress(
                    channelState,
                    TooltipPlacement.CursorPoint(DpOffset(8.dp, (-8).dp), Alignment.TopEnd),
                ) {
                    // A cancel request is dropped when the view state has no channel id. Otherwise
                    // it is wrapped in ChannelId and forwarded with the generator that
                    // InstallProgress passes in.
                    viewState.channelId?.let { channelId ->
                        onCancel(ChannelId(channelId), it)
                    }
                }
            }
        }
    }
}

/**
 * Overload of [ToolInstallFooter] driven by a channel state and plain install and cancel callbacks.
 */
@Composable
fun ToolInstallFooter(
    channelState: ChannelState?,
    isInstalled: Boolean,
    onInstall: () -> Unit,
    onCancel: () -> Unit,
) {
    val i18n = LocalI18n.current
    // This is the same rule as the view-state overload, but installation comes directly from
    // isInstalled, and the label never carries a name or version.
    val displayProgress = !isInstalled && channelState != null &&
            channelState !is ChannelState.Idle && channelState !is ChannelState.Refreshing &&
            channelState !is ChannelState.ApplyingConfigurator && channelState !is ChannelState.Uninstalling

    Box(modifier = Modifier.fillMaxWidth().height(3.5.unit), contentAlignment = Alignment.CenterStart) {
        FastFadeInOut(!displayProgress) {
            Button(
                i18n.tr("Install"),
                onClick = onInstall,
                modifier = Modifier.testTag("installButton"),
                primary = true
            )
        }

        FastFadeInOut(displayProgress) {
            if (channelState != null) {
                InstallProgress(
                    channelState,
                    TooltipPlacement.CursorPoint(DpOffset(8.dp, (-8).dp), Alignment.TopEnd),
                ) {
                    // The caller's cancel takes no arguments, so any value InstallProgress passes
                    // to this lambda is ignored.
                    onCancel()
                }
            }
        }
    }
}

/*
 * Two composables draw a tool's "What's New" screen, each by wrapping the shared View with a
 * title, an optional update footer and the release-notes body. The first looks up the tool by
 * application id and channel in one of the application manager's state lists, then logs footer
 * clicks to usage statistics. The second takes everything from a view model's state flow and,
 * after logging each footer click, passes skip, update and cancel on to the view model. When the
 * second has no notes to show, it leaves the screen.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

@Composable
fun WhatsNew(
    toolVersion: ApplicationManagerModelRemoteFeedItem, idAndChannel: ApplicationIdAndChannel,
    isDetected: Boolean = false, installedViaLink: Boolean = false
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current

    val applicationManager = LocalApplicationManager.current
    val state by applicationManager.state.collectAsState()
    // isDetected takes priority when both flags are true, and the local list is used when neither
    // is set.
    val tools = when {
        isDetected -> state.manual
        installedViaLink -> state.auto
        else -> state.local
    }

    // first throws if no tool in the chosen list matches both the application id and the channel,
    // so this screen must only be opened for a tool that is present in that list.
    val tool = tools.first {
        it.feedItem.applicationType == idAndChannel.applicationId &&
                it.channelId == idAndChannel.channelId
    }
    // The footer appears only when the tool has a default update, and it shows a changelog only
    // when the displayed build differs from that update's build. For example, viewing the notes of
    // the very build that is offered hides the changelog.
    View(
        viewTitle = ViewTitle(trl("What's New in {{appName}}", "appName" to toolVersion.nameAndVersion)),
        footerVisible = tool.defaultUpdate != null,
        footerContent = {
            ToolUpdateFooter(
                tool = tool,
                displayChangelog = toolVersion.build != tool.defaultUpdate?.build,
                skipUpdate = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        // The generator is fixed to MOUSE here, while the view-model overload
                        // records the generator that the footer passes in.
                        action = FusEnums.UIAction.SKIP
                        generator = FusEnums.UIGenerator.MOUSE
                        withTool(toolVersion)
                    }

                    navigator.back()
                },
                updateTool = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        // This callback only records the event, and unlike skip it stays on the
                        // screen.
                        action = FusEnums.UIAction.UPDATE
                        generator = FusEnums.UIGenerator.MOUSE
                        withTool(toolVersion)
                    }
                },
            )
        },
    ) {
        // The !! throws when the version has no what's-new content, so callers must pass a version
        // that has it.
        WhatsNew(toolVersion.whatsNew!!)
    }
}

@Composable
fun WhatsNew(viewModel: WhatsNewInInstalledToolViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val viewState by viewModel.state.collectAsState()

    // The footer is visible when an update exists, or when the channel is in any state other than
    // Idle or Uninstalling.
    val footerVisible = viewState.whatsNewInTool.update != null || (
            viewState.channelState is ChannelState.Idle || viewState.channelState is ChannelState.Uninstalling).not()

    // When displayForUpdate is set, the update's notes are shown; otherwise the installed
    // version's notes are shown. Either can be null.
    val whatsNew = if (viewState.displayForUpdate) viewState.whatsNewInTool.update?.whatsNew else viewState.whatsNewInTool.whatsNew

    // The title prefers the update's display name and falls back to the tool name followed by its
    // version.
    View(
        viewTitle = ViewTitle(
            trl(
                "What's New in {{appName}}",
                "appName" to (viewState.whatsNewInTool.update?.displayName
                    ?: "${viewState.whatsNewInTool.toolName} ${viewState.whatsNewInTool.version}")
            )
        ),
        footerVisible = footerVisible,
        footerContent = {
            if (viewState.whatsNewInTool.update != null) {
                // Each callback logs the click with the footer's generator and the tool's id and
                // build before calling the view model; only skip also navigates back.
                ToolUpdateFooter(
                    tool = viewState.whatsNewInTool,
                    displayChangelog = viewState.displayForUpdate.not(),
                    channelState = viewState.channelState,
                    skipUpdate = { uiGenerator ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.SKIP
                            generator = uiGenerator
                            tool = viewState.whatsNewInTool.toolId
                            build = viewState.whatsNewInTool.build
                        }
                        viewModel.skipUpdate()
                        navigator.back()
                    },
                    updateTool = { uiGenerator ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.UPDATE
                            generator = uiGenerator
                            tool = viewState.whatsNewInTool.toolId
                            build = viewState.whatsNewInTool.build
                        }
                        viewModel.update()
                    },
                    cancelUpdate = { uiGenerator ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.CANCEL
                            generator = uiGenerator
                            tool = viewState.whatsNewInTool.toolId
                            build = viewState.whatsNewInTool.build
                        }
                        viewModel.cancelUpdate()
                    },
                )

            }
        },
    ) {
        // Nothing to show: leave the screen
        if (whatsNew == null) {
            // Keyed on Unit, the effect runs once when this branch enters composition, so back()
            // is not repeated on every recomposition.
            LaunchedEffect(Unit) {
                navigator.back()
            }
        } else {
            WhatsNew(whatsNew)
        }
    }
}

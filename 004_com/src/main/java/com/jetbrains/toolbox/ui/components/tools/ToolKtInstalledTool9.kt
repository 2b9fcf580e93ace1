/*
 * Draws the trailing controls of an installed tool row. These are an update button with an
 * optional postponed-update notice, or else a restart button when a restart reason exists,
 * followed by the common tool buttons. Every action goes back to ToolsListViewModel keyed by the
 * tool's channelId. Action lambdas are remembered against the view model and view state, so they
 * stay the same across recompositions until either changes. isFocusedState turns on the update
 * hotkey and the selectable button style. The other state and callbacks pass unchanged to
 * InstalledToolButtons.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setText
import androidx.compose.ui.text.AnnotatedString

import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.ui.Timer
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.RestartButton
import com.jetbrains.toolbox.ui.components.UpdateButton
import com.jetbrains.toolbox.ui.navigation.UpdateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlin.time.Duration.Companion.seconds

import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.alignedByBaseline

internal class ToolKtInstalledTool9(
    private val toolState: InstalledToolViewState,
    private val toolsListViewModel: ToolsListViewModel,
    private val i18n: I18n,
    private val isFocusedState: MutableState<Boolean>,
    private val onLaunchRequest: (RunAsMode?, Boolean) -> Unit,
    private val onUninstallRequest: (NewToolUninstallInfo) -> Unit,
    private val contextMenuExpandedState: MutableState<Boolean>,
    private val onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
) {
    /**
     * Takes the RowScope so the button group can be baseline-aligned. The update and restart
     * branches exclude each other, while quit and force-quit are worked out independently of both.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        // Check if an update is available and tool isn't performing other action like installation, uninstallation, etc.
        val update = toolState.updateItem
        // Both conditions are required: when an update is pending but the tool is busy, the else
        // branch runs and may show a restart button instead.
        if (update != null && toolState.isIdle()) {
            // The update hotkey is only active while the tool is focused.
            if (isFocusedState.value) {
                HotkeyEffect(UpdateSelectedTool, remember(toolsListViewModel, toolState) {
                    InstalledToolHotkeyAction(toolsListViewModel, toolState)
                })
            }
            // The failure notice appears only for postponed updates, and it is drawn next to the
            // update button rather than in place of it.
            if (update.status == ChangeOptions.Status.Postponed) {
                when (val reason = update.failureReasonTooltip) {
                    is InstalledToolViewState.UpdateItem.FailureReasonTooltip.Static -> {
                        ToolUpdateFailedNotice(text = reason.message)
                    }

                    is InstalledToolViewState.UpdateItem.FailureReasonTooltip.Dynamic -> {
                        // Dynamic reasons call message() inside a 20-second Timer so the text can
                        // change while shown, whereas static reasons are read once.
                        Timer(20.seconds) {
                            ToolUpdateFailedNotice(text = reason.message())
                        }
                    }

                    // When no tooltip is supplied, a generic localized failure text is used.
                    null -> {
                        ToolUpdateFailedNotice(text = trl("Autoupdate failed."))
                    }
                }

            }
            UpdateButton(
                update = update,
                onUpdate = remember(toolsListViewModel, toolState) {
                    InstalledToolUpdateAction(toolsListViewModel, toolState)
                },
                modifier = Modifier.semantics {
                    setText(
                        AnnotatedString(
                            i18n.tr(
                                "Update {{toolName}} to {{version}}",
                                "toolName" to toolState.name,
                                "version" to accessibleVersion(update.distributionId.versionName),
                            )
                        )
                    )
                },
            ) {
                // Focused rows use the selectable bottom-bar style without an icon. Unfocused rows
                // show the down-arrow icon, and isUpdateAvailable false yields the downloading
                // label with isEnabled false.
                if (isFocusedState.value) {
                    SelectableBottomBarButtonContent(
                        text = localize(trl(updateActionLabel), i18n),
                        isEnabled = update.isUpdateAvailable,
                    )
                } else {
                    ButtonContent(
                        text = if (update.isUpdateAvailable) {
                            localize(trl(updateActionLabel), i18n)
                        } else localize(trl(downloadingActionLabel), i18n),
                        isEnabled = update.isUpdateAvailable,
                        icon = updateArrowDown,
                    )
                }
            }
        } else {
            // Runs only when a restart reason exists; the same localized message serves as both
            // the visible label and the semantics text.
            toolState.reasonForRestart?.let { reason ->
                val restartText = localize(reason.message, i18n)
                RestartButton(
                    text = restartText,
                    onRestart = remember(toolsListViewModel, toolState) {
                        {
                            toolsListViewModel.restart(channelId = toolState.channelId)
                        }
                    },
                    modifier = Modifier.semantics {
                        setText(AnnotatedString(restartText))
                    })
            }
        }

        // A quit handler exists only while the tool is running, and is null otherwise.
        val onQuit = if (toolState.isRunning) {
            remember(toolsListViewModel, toolState) {
                {
                    toolsListViewModel.shutdownTool(channelId = toolState.channelId)
                }
            }
        } else null

        // Built only for ERROR status; it calls the same shutdown with forced = true, so a running
        // tool in ERROR gets both handlers.
        val onForceQuit = if (toolState.toolStatus == ToolStatus.ERROR) {
            remember(toolsListViewModel, toolState) {
                {
                    toolsListViewModel.shutdownTool(
                        channelId = toolState.channelId,
                        forced = true
                    )
                }
            }
        } else null
        // Aligns the button group to the baseline of body2 text within the row.
        scope.alignedByBaseline(style = MaterialTheme.typography.body2) {
            InstalledToolButtons(
                toolState = toolState,
                toolsListViewModel = toolsListViewModel,
                onLaunchRequest = onLaunchRequest,
                onUninstallRequest = onUninstallRequest,
                onQuit = onQuit,
                onForceQuit = onForceQuit,
                contextMenuExpanded = contextMenuExpandedState,
                onInstallUnmanagedRequest = onInstallUnmanagedRequest
            )
        }
    }
}

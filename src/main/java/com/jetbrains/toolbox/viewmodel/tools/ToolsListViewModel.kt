/*
 * Defines the state and commands a tools list screen works with: StateFlows for installed,
 * available and subscription entries, language, licensing and channels currently opening, plus
 * commands to install, update, launch, stop, uninstall and reorder tools. Most commands are keyed
 * by ChannelId, and a few by ToolId. The two launch-error helpers are implemented here using only
 * the abstract i18n, coroutineScope and snackbarManager members. Each one translates a message and
 * posts it as an in-app snackbar, so implementers only have to supply those three properties.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Shared contract for the tools list. Contains functions needed by multiple tool lists.
 */
interface ToolsListViewModel {

    val isRemote: Boolean
    val i18n: StateFlow<I18n>
    val coroutineScope: CoroutineScope
    val snackbarManager: SnackbarManager
    val installed: StateFlow<DisplayedInstalledTools>
    val available: StateFlow<DisplayedAvailable>
    val licenseUIEnabled: StateFlow<Boolean>
    val currentlyOpening: StateFlow<Set<ChannelId>>

    /**
     * Subscriptions for tools or the entire Toolbox product.
     */
    val availableSubscriptions: StateFlow<DisplayedAvailableSubscriptions>

    fun install(toolId: ToolId, channelName: String, installPath: String, userInputFromInstallPanel: BuildNumber, skipDirectoryPolicy: Boolean)
    fun installLocalCounterpart(channelId: ChannelId)
    fun updateApplication(channelId: ChannelId)
    fun updateAll()
    fun scheduleApplicationsListRefresh()
    /**
     * Returns the Job so callers can join or cancel the wizard instead of waiting on a suspend
     * call.
     */
    fun launchSetupWizard(channelId: ChannelId, toolId: ToolId): Job
    suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        skipChecks: Boolean = false,
        runAsMode: RunAsMode? = null,
        runInSandbox: Boolean? = null,
    )

    /**
     * Launches by executable path with explicit arguments. Unlike the channel-based overload,
     * runAsMode is required and there is no skipChecks or sandbox option.
     */
    suspend fun launchTool(
        path: Path,
        arguments: List<String>,
        runAsMode: RunAsMode
    )

    fun shutdownTool(channelId: ChannelId, forceKill: Boolean = false)
    fun uninstall(channelId: ChannelId): UninstallToolDialogViewModel
    fun stopProcessesToUpdate(channelId: ChannelId): ContinueUpdateDialogViewModel
    fun cancel(channelId: ChannelId)
    fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber)
    fun updateToSkipped(channelId: ChannelId)
    fun downgrade(channelId: ChannelId)
    fun revealed(toolId: ToolId)
    fun reorderTools(from: Int, to: Int)
    fun showLogs(channelId: ChannelId)
    fun restart(channelId: ChannelId)

    /**
     * Launches a coroutine so non-suspending callers can use it. The text is translated inside
     * that coroutine, with the i18n value current when it runs. A null toolVersion selects the
     * text without the version placeholder, e.g. "App is outdated…" rather than "App 2.0 is
     * outdated…".
     */
    fun showDisabledToolLaunchError(toolName: String, toolVersion: String? = null) {
        coroutineScope.launch {
            snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(
                    if (toolVersion != null) {
                        i18n.value.tr(
                            "{{appName}} {{version}} is outdated and cannot be launched. Update the tool to the latest version.",
                            "appName" to toolName,
                            "version" to toolVersion
                        )
                    } else {
                        i18n.value.tr(
                            "{{appName}} is outdated and cannot be launched. Update the tool to the latest version.",
                            "appName" to toolName,
                        )
                    }
                )
            )
        }
    }

    /**
     * Logs the full throwable first. The message is then translated right away on the caller's
     * side, and only the snackbar posting is deferred to coroutineScope.
     */
    fun showGenericLaunchError(toolName: String, toolVersion: String, error: Throwable) {
        Logger.warn(error, "Failed to launch $toolName $toolVersion")

        // A throwable without a message falls back to the shorter text, so the error placeholder
        // is never filled with null.
        val errorMessage = error.message
        val formattedError = if (errorMessage != null) {
            i18n.value.tr(
                "Failed to launch {{appName}} {{version}}: {{error}}",
                "appName" to toolName,
                "version" to toolVersion,
                "error" to errorMessage
            )
        } else {
            i18n.value.tr(
                "Failed to launch {{appName}} {{version}}",
                "appName" to toolName,
                "version" to toolVersion
            )
        }

        coroutineScope.launch {
            snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(formattedError)
            )
        }
    }
}

package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Models the view which lists the work related activities, i.e., the installed and available tools.
 */
interface ToolsListViewModel {

    /** Exposes a coroutine scope to be used within the context of the application */
    val coroutineScope: CoroutineScope

    /**
     * Used by the default methods below to build and show in-app notifications.
     */
    val snackbarManager: SnackbarManager

    /** Installed tools to be displayed */
    val installed: StateFlow<DisplayedInstalledTools>

    /** Available tools to be displayed */
    val available: StateFlow<DisplayedAvailable>

    /**
     * Install the given tool.
     *
     * @param toolId Unique identifier of the tool to install.
     * @param channelId Unique identifier of the channel the version is part of.
     * @param buildNumber Unique identifier of the version to be installed.
     * @param toolVersion Display name of the version being installed.
     */
    fun install(toolId: String, channelId: String, buildNumber: String, toolVersion: String)

    /** Initiates the installation of a local counterpart for the tool with [toolId]. */
    fun installLocalCounterpart(toolId: String)

    /** Update application [toolId] */
    fun updateApplication(toolId: String)

    /** Update all available apps */
    fun updateAll()

    /**
     * Execute any tool setup associated with the provided [toolId] and [buildNumber].
     *
     * @return a [Job] that can be used to wait for the completion
     */
    fun launchSetupWizard(toolId: String, buildNumber: String): Job

    /**
     * Run a particular build on local machine, given the build and tool ids it belongs.
     *
     * @param toolId Unique identifier of the tool.
     * @param buildNumber Display name of the version being run.
     * @param dryRun Whether the tool should be initiated without any parameters.
     */
    fun launchTool(
        toolId: String,
        buildNumber: String,
        dryRun: Boolean = false,
        runAsMode: RunAsMode? = null,
        wait: Boolean? = null
    ): Deferred<Unit>

    /**
     * Run a particular build on local machine, given path to executable and the arguments to launch it with.
     *
     * @param fileToRun Path to the root directory of the tool to run.
     * @param arguments The arguments passed to the tool.
     */
    fun launchTool(
        fileToRun: Path,
        arguments: List<String>,
        runAsMode: RunAsMode
    ): Deferred<Unit>

    /**  Whether we can uninstall the tool */
    suspend fun canUninstall(toolId: String): UninstallResult

    /** Uninstall the given tool */
    fun uninstall(toolId: String)

    /** Cancel download or other pending asynchronous operation for [toolId] */
    fun cancel(toolId: String)

    /**
     * Mark the new version of the app [toolId] to be skipped for update purposes.
     * This app will be marked as update using [updateToSkipped].
     *
     * @param [toolId] The unique identifier of the tool.
     * @param [buildNumber] The unique identifier of the version the tool is to be updated to.
     */
    fun skipUpdate(toolId: String, buildNumber: String)

    /**
     * User opts in into updating to his previously opted out version.
     * Once announced the version will again be available into [ToolsListViewModel.available]
     */
    fun updateToSkipped(toolId: String)

    fun downgrade(toolId: String)

    /** Reveal toolbox on the screen */
    fun revealed(revealed: String)

    /** Notify model that an element was reordered inside the list of tools */
    fun reorderTools(from: Int, to: Int)

    /** Opens logs directory if it exists */
    fun showLogs(toolId: String)

    /** Shows a transient message indicating the reason the given tool can't be launched (because it is disabled) */
    fun showDisabledToolLaunchError(toolName: String, toolVersion: String? = null) {
        // Shown from a coroutine on coroutineScope, so this call returns at once and does not wait
        // for the snackbar.
        coroutineScope.launch {
            // A null toolVersion picks the text without a version placeholder, so no empty slot
            // appears in the message.
            snackbarManager.showSnackbar(snackbarManager.inAppNotification(
                if (toolVersion != null) {
                    i18n.value.tr("{{appName}} {{version}} is outdated and cannot be launched. Update the tool to the latest version.", "appName" to toolName, "version" to toolVersion)
                } else {
                    i18n.value.tr("{{appName}} is outdated and cannot be launched. Update the tool to the latest version.", "appName" to toolName)
                }
            ))
        }
    }

    /** Shows a transient error indicating that tool [toolName] failed to be launched. */
    fun showGenericLaunchError(toolName: String, toolVersion: String, error: Throwable) {
        // Logged with the throwable before any UI work, so the stack trace is kept even if the
        // snackbar is never shown.
        Logger.warn(error, "Failed to launch $toolName $toolVersion")
        val message = error.message
        // A Throwable may have no message. In that case the error placeholder is left out rather
        // than showing "null".
        val transientMessage = if (message != null) {
            i18n.value.tr("Failed to launch {{appName}} {{version}}: {{error}}",
                "appName" to toolName,
                "version" to toolVersion,
                "error" to message
            )
        } else {
            i18n.value.tr("Failed to launch {{appName}} {{version}}",
                "appName" to toolName,
                "version" to toolVersion,
            )
        }
        // The text is built before launching, so it uses the language that i18n holds at the time
        // of the call.
        coroutineScope.launch {
            snackbarManager.showSnackbar(snackbarManager.inAppNotification(transientMessage))
        }
    }

    /**
     * The default methods read its current value each time they build a message, so
     * implementations must provide it before those are called.
     */
    val i18n: StateFlow<I18n>
}

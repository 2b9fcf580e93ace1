/*
 * Turns installer results and terminal launch failures into user notifications. Both entry points
 * build localized title and description text and pass it to show. show launches on the given
 * scope, switches to the kernel context derived from rhizomeContext and posts the notification
 * inside a change block. Callers therefore return at once, without waiting for the notification.
 */
package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll
import com.jetbrains.toolbox.interop.TerminalLaunchFailureReason
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import com.jetbrains.toolbox.tools.cli.CommandLineToolDescriptor
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class CommandLineToolInstallNotifier(
    private val scope: CoroutineScope,
    private val rhizomeContext: CoroutineContext,
) {

    internal fun installed(descriptor: CommandLineToolDescriptor, report: InstallerReport) {
        val profileFile = report.profileFile
        // A profile file takes priority over a user PATH change. If neither happened, the method
        // returns early and shows no notification.
        val title = when {
            profileFile != null -> trl("The installer added ~/.local/bin to PATH in {{file}}.", "file" to profileFile)
            report.userPathChanged -> trl("The installer added ~/.local/bin to the user PATH.")
            else -> return
        }
        // Only the category, text, icon and severity vary per caller; show fixes the duration at
        // Medium for every notification.
        show(
            category = InstallCategory,
            title = title,
            description = trl("Open a new terminal to use {{tool}}.", "tool" to descriptor.name),
            icon = NotificationIcon.success,
            severity = NotificationSeverity.Success,
        )
    }

    fun launchFailed(toolName: String, reason: TerminalLaunchFailureReason, cause: Throwable?) {
        // This when is an expression with no else branch, so it must cover every
        // TerminalLaunchFailureReason value, and a new enum value will not compile here until it
        // gets a message.
        val description = when (reason) {
            TerminalLaunchFailureReason.EXECUTABLE_MISSING -> trl("The tool does not exist.")
            TerminalLaunchFailureReason.EXECUTABLE_INVALID -> trl("The tool path is invalid.")
            TerminalLaunchFailureReason.WORKING_DIRECTORY_INVALID -> trl("The working directory is invalid.")
            TerminalLaunchFailureReason.ARGUMENT_INVALID -> trl("An argument is not supported.")
            TerminalLaunchFailureReason.TERMINAL_UNAVAILABLE -> trl("No supported terminal is available.")
            TerminalLaunchFailureReason.SELECTED_TERMINAL_UNAVAILABLE -> trl("The selected terminal is not available.")
            TerminalLaunchFailureReason.LAUNCH_REJECTED -> trl("The terminal did not start.")
        }
        // A null or blank cause message is dropped, so an exception whose message is "  " yields
        // just the reason text. Otherwise the message is appended after the reason.
        val details = cause?.message?.takeUnless { it.isBlank() }
        show(
            category = LaunchCategory,
            title = trl("{{tool}} did not start.", "tool" to toolName),
            description = if (details == null) description else trll("{{message}} {{details}}", "message" to description, "details" to details.notr()),
            icon = NotificationIcon.error,
            severity = NotificationSeverity.Error,
        )
    }

    private fun show(
        category: NotificationCategory,
        title: LocalizableString,
        description: LocalizableString,
        icon: NotificationIcon,
        severity: NotificationSeverity,
    ) {
        // Exceptions thrown while posting go to the scope's coroutine, not to the caller of
        // installed or launchFailed.
        scope.launch {
            withContext(rhizomeContext.kernelCoroutineContext()) {
                change {
                    showNotification(
                        category = category,
                        title = title,
                        icon = icon,
                        severity = severity,
                        description = description,
                        duration = NotificationDuration.Medium,
                    )
                }
            }
        }
    }
}

/*
 * Describes what an uninstall dialog shows: it is loading, the tool is uninstalled, or it is ready
 * with a message, a primary button and optional extras. Every variant is a sealed subtype, so a
 * `when` over the state or message must handle each case.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.tools.UninstallResult

sealed interface UninstallToolDialogState {

    data object Loading : UninstallToolDialogState

    data object Uninstalled : UninstallToolDialogState

    /**
     * The process list and note default to null, and `showLoader` defaults to false, so a plain
     * ready state needs only a message and a button.
     */
    data class Ready(
        val message: Message,
        val processes: List<UninstallResult.Running.Process>? = null,
        val showLoader: Boolean = false,
        val primaryButton: PrimaryButtonState,
        val note: LocalizableString? = null
    ) : UninstallToolDialogState

    sealed interface Message {
        data object ReadyToUninstall : Message
        data object ToolIsRunning : Message
        data object FailedToQuitTool : Message
        data object ProcessesAreRunning : Message
        data object FailedToStopProcesses : Message
        data object TerminatingTool : Message
        data object TerminatingProcesses : Message
        data object Uninstalling : Message
        /**
         * Holds free text for a case that has no fixed message object.
         */
        data class UnknownReason(val value: String) : Message
    }

    /**
     * `enabled` defaults to true, so the button is active unless the state turns it off.
     */
    data class PrimaryButtonState(
        val type: Type,
        val enabled: Boolean = true
    ) {
        enum class Type {
            Uninstall,
            QuitTool,
            ForceQuitTool,
            StopProcesses,
            ForceStopProcesses
        }
    }
}

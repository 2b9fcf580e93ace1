/*
 * Lists the states a dialog can be in: Loading, Closed, or Ready. Ready carries a message, an
 * optional list of running processes, a loader flag and the primary button. Messages cover running
 * processes, stopping them or quitting the tool, their failures, and raw unknown text.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.UninstallResult

sealed interface ContinueUpdateDialogState {
    data object Loading : ContinueUpdateDialogState

    data object Closed : ContinueUpdateDialogState

    data class Ready(
        val message: Message,
        val processes: List<UninstallResult.Running.Process>? = null,
        val showLoader: Boolean = false,
        val primaryButton: PrimaryButtonState,
    ) : ContinueUpdateDialogState

    sealed interface Message {
        data object ProcessesAreRunning : Message

        data object FailedToStopProcesses : Message

        data object TerminatingProcesses : Message

        data object FailedToQuitTool : Message

        data object TerminatingTool : Message

        data class UnknownReason(val value: String) : Message
    }

    /**
     * The button is enabled unless a state sets enabled to false.
     */
    data class PrimaryButtonState(val type: Type, val enabled: Boolean = true) {
        enum class Type {
            ForceQuitTool,
            StopProcesses,
            ForceStopProcesses,
        }
    }
}

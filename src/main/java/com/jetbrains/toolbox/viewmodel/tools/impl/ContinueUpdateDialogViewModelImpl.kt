/*
 * Runs a dialog that stops a tool's running processes and then applies that tool's pending update,
 * for one channel. A ProcessesTerminationStateMachine holds the current state. One coroutine
 * reacts to that state: it loads tool details, runs the update, or moves forward on its own.
 * Separately, `state` turns each machine state into a ContinueUpdateDialogState for the UI. Button
 * presses reach the same machine through `process`, and all work runs in a child scope that is
 * cancelled when the UI state becomes Closed, on `cancel`, or on `release` if nothing has started
 * yet.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class ContinueUpdateDialogViewModelImpl(
    private val channelId: ChannelId,
    private val toolStateManager: ToolStateManager,
    toolProcessManager: ToolProcessManager,
    parentScope: CoroutineScope,
) : ContinueUpdateDialogViewModel {

    /**
     * A SupervisorJob whose parent is the parent scope's job. Cancelling this scope leaves the
     * parent untouched, cancelling the parent still reaches this scope, and one failed child
     * coroutine does not cancel the others.
     */
    private val coroutineScope =
        CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext.job))

    /**
     * Becomes true once a ButtonPressed event is sent, either by the user or automatically.
     * `release` reads it, possibly on another thread.
     */
    @Volatile
    private var started = false

    /**
     * Assigned only when the Initializing step finds the installed tool. Reading `toolName` before
     * then throws UninitializedPropertyAccessException.
     */
    private lateinit var _toolName: String
    override val toolName: String
        get() = _toolName
    /**
     * Stays null unless the tool is in the UpdatePending state when initialized.
     */
    private var _title: LocalizableString? = null
    override val title: LocalizableString?
        get() = _title

    /**
     * Shares `coroutineScope`, so the machine's work is cancelled together with the dialog.
     */
    private val stateMachine =
        ProcessesTerminationStateMachine(
            channelId,
            toolStateManager,
            toolProcessManager,
            coroutineScope
        )

    /**
     * Because of SharingStarted.Lazily, the mapping starts only with the first subscriber and
     * shows Loading until then. The order of the branches matters: the OtherProcessesAreRunning
     * case must be checked before the general TerminatingProcesses case.
     */
    override val state: StateFlow<ContinueUpdateDialogState> = stateMachine.state
        .map { state ->
            when {
                state == ProcessesTerminationStateMachine.State.Initializing ||
                        state is ProcessesTerminationStateMachine.State.LoadingState -> {
                    ContinueUpdateDialogState.Loading
                }

                state == ProcessesTerminationStateMachine.State.Finished ->
                    ContinueUpdateDialogState.Closed

                state == ProcessesTerminationStateMachine.State.ApplyAction ->
                    ContinueUpdateDialogState.Loading

                // The force-stop button stays enabled only until a force stop has been requested.
                // For example, forceStop = true gives enabled = false.
                state is ProcessesTerminationStateMachine.State.TerminatingProcesses &&
                        state.state is ProcessesTerminationStateMachine.State.ProcessesState.OtherProcessesAreRunning ->
                    ContinueUpdateDialogState.Ready(
                        message = ContinueUpdateDialogState.Message.TerminatingProcesses,
                        showLoader = true,
                        primaryButton = ContinueUpdateDialogState.PrimaryButtonState(
                            type = ContinueUpdateDialogState.PrimaryButtonState.Type.ForceStopProcesses,
                            enabled = !state.forceStop
                        )
                    )

                // Covers every TerminatingProcesses sub-state except OtherProcessesAreRunning.
                state is ProcessesTerminationStateMachine.State.TerminatingProcesses ->
                    ContinueUpdateDialogState.Ready(
                        message = ContinueUpdateDialogState.Message.TerminatingTool,
                        showLoader = true,
                        primaryButton = ContinueUpdateDialogState.PrimaryButtonState(
                            type = ContinueUpdateDialogState.PrimaryButtonState.Type.ForceQuitTool,
                            enabled = !state.forceStop
                        )
                    )

                state is ProcessesTerminationStateMachine.State.TerminatingTool ->
                    ContinueUpdateDialogState.Ready(
                        message = ContinueUpdateDialogState.Message.TerminatingTool,
                        showLoader = true,
                        primaryButton = ContinueUpdateDialogState.PrimaryButtonState(
                            type = ContinueUpdateDialogState.PrimaryButtonState.Type.ForceQuitTool,
                            enabled = !state.forceStop
                        )
                    )

                else -> when (val subState =
                    (state as ProcessesTerminationStateMachine.State.Idle).state) {
                    // Any state not matched above is cast to Idle, and a different type would
                    // throw ClassCastException. ReadyToProceed shows Loading because the collector
                    // in `init` sends ButtonPressed for it straight away.
                    ProcessesTerminationStateMachine.State.ProcessesState.ReadyToProceed -> {
                        ContinueUpdateDialogState.Loading
                    }

                    is ProcessesTerminationStateMachine.State.ProcessesState.ToolIsRunning,
                    is ProcessesTerminationStateMachine.State.ProcessesState.ToolProcessesAreRunning ->
                        ContinueUpdateDialogState.Ready(
                            message = ContinueUpdateDialogState.Message.FailedToQuitTool,
                            primaryButton = ContinueUpdateDialogState.PrimaryButtonState(
                                type = ContinueUpdateDialogState.PrimaryButtonState.Type.ForceQuitTool
                            )
                        )

                    is ProcessesTerminationStateMachine.State.ProcessesState.OtherProcessesAreRunning ->
                        ContinueUpdateDialogState.Ready(
                            message = ContinueUpdateDialogState.Message.ProcessesAreRunning,
                            processes = subState.processes,
                            primaryButton = ContinueUpdateDialogState.PrimaryButtonState(
                                type = if (state.forceStop) {
                                    // Once a force stop has been requested, the button switches
                                    // from a normal stop to a forced one.
                                    ContinueUpdateDialogState.PrimaryButtonState.Type.ForceStopProcesses
                                } else {
                                    ContinueUpdateDialogState.PrimaryButtonState.Type.StopProcesses
                                }
                            )
                        )

                    is ProcessesTerminationStateMachine.State.ProcessesState.UnknownReason ->
                        ContinueUpdateDialogState.Ready(
                            message = ContinueUpdateDialogState.Message.UnknownReason(subState.message),
                            primaryButton = ContinueUpdateDialogState.PrimaryButtonState(
                                type = ContinueUpdateDialogState.PrimaryButtonState.Type.ForceQuitTool,
                                enabled = false
                            )
                        )
                }
            }
        }
        .stateIn(
            coroutineScope,
            SharingStarted.Lazily,
            ContinueUpdateDialogState.Loading
        )

    init {
        coroutineScope.launch {
            // collectLatest cancels the handler for an older state when a newer one arrives. A
            // slow lookup or update started for an outdated state is therefore abandoned.
            stateMachine.state.collectLatest { state ->
                when {
                    state == ProcessesTerminationStateMachine.State.Initializing -> {
                        val tool = toolStateManager
                            .getInstalledTool(channelId)
                            .value

                        // If no tool is installed for the channel, the machine is sent Failed.
                        if (tool == null) {
                            process(ProcessesTerminationStateMachine.Event.Failed)
                        } else {
                            _toolName = tool.toolName

                            val toolState = tool.state
                            if (toolState is ToolDescription.State.UpdatePending) {
                                // True only when the reason is UninstallResult.Running and at
                                // least one of its processes has fromToolDirectory set. Any other
                                // reason, or an empty process list, gives false.
                                val hasProcesses =
                                    (toolState.reason as? UninstallResult.Running)
                                        ?.processes
                                        ?.any { it.fromToolDirectory }
                                        ?: false
                                // For example, name "Tool", version "2.0" and update "2.1" give
                                // "Tool 2.0 → 2.1".
                                _title =
                                    notr("${tool.toolName} ${tool.versionName} → ${toolState.updateVersionName}")
                                process(
                                    ProcessesTerminationStateMachine.Event.Initialized(
                                        hasProcesses
                                    )
                                )
                            } else {
                                // A tool with no pending update is initialized with the event's
                                // default argument.
                                process(ProcessesTerminationStateMachine.Event.Initialized())
                            }
                        }
                    }

                    state == ProcessesTerminationStateMachine.State.ApplyAction -> {
                        // Success is sent only after `update` returns. If it throws, this
                        // collector ends, while the supervisor keeps the other coroutine running.
                        toolStateManager.update(channelId)
                        process(ProcessesTerminationStateMachine.Event.Success)
                    }

                    state is ProcessesTerminationStateMachine.State.Idle &&
                            state.state is ProcessesTerminationStateMachine.State.ProcessesState.ReadyToProceed -> {
                        // Marks the dialog as started so that `release` no longer cancels the
                        // scope while the update goes ahead.
                        started = true
                        process(ProcessesTerminationStateMachine.Event.ButtonPressed)
                    }

                    else -> {}
                }
            }
        }

        coroutineScope.launch {
            // This subscription also starts the lazily shared mapping. It waits for the first
            // Closed state and then cancels every coroutine in the scope.
            this@ContinueUpdateDialogViewModelImpl.state.first { it is ContinueUpdateDialogState.Closed }
            coroutineScope.cancel()
        }
    }

    /**
     * The same ButtonPressed event is sent whatever the button shows; the state machine decides
     * what it means in its current state.
     */
    override fun primaryButtonPressed() {
        started = true
        // After the scope is cancelled, this launch does not run, so presses on a closed dialog
        // are ignored.
        coroutineScope.launch {
            process(ProcessesTerminationStateMachine.Event.ButtonPressed)
        }
    }

    /**
     * Cancels the scope without checking whether a stop or update has begun.
     */
    override fun cancel() {
        coroutineScope.cancel()
    }

    /**
     * Cancels only if nothing has started. Once a stop or update is under way, it keeps running
     * until the state reaches Closed.
     */
    override fun release() {
        if (!started) {
            coroutineScope.cancel()
        }
    }

    /**
     * The single path through which every event reaches the state machine.
     */
    private fun process(event: ProcessesTerminationStateMachine.Event) {
        stateMachine.process(event)
    }

}

/*
 * Drives the step where a tool channel's running processes must be stopped before an action, such
 * as uninstall, can go ahead. Events from the UI and from a background coroutine move a state
 * machine through loading, idle, terminating and applying states. A coroutine started in init
 * watches each new state and runs its side effect: it polls the current processes, shuts down the
 * tool, or destroys the blocking processes. It then feeds the outcome back as an UpdateState
 * event. The forceStop flag carried across states decides whether the next termination attempt is
 * forced.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.app.logger.LoggedError
import com.jetbrains.toolbox.common.StateMachineException
import com.jetbrains.toolbox.common.stateMachine
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.isRunning
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.OtherProcessesAreRunning
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.ReadyToProceed
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.ToolIsRunning
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.ToolProcessesAreRunning
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.UnknownReason
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class ProcessesTerminationStateMachine private constructor(
    private val channelId: String,
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    coroutineScope: CoroutineScope,
) {

    companion object {

        /**
         * If the first process check takes longer than this, loading treats the channel as
         * ReadyToProceed.
         */
        private val initialStateLoadingTimeout =  300.milliseconds

        /**
         * Bounds both the destroy call for blocking processes and the wait for the tool process to
         * report that it has stopped.
         */
        private val shutdownTimeout = 60.seconds
    }

    sealed interface State {

        data object Initializing : State

        data class LoadingState(val forceStop: Boolean) : State

        sealed interface ProcessesState {

            data object ReadyToProceed : ProcessesState

            data class ToolIsRunning(val toolProcess: ToolProcess) : ProcessesState

            sealed interface ProcessesAreRunning : ProcessesState {

                val processes: List<UninstallResult.Running.Process>
            }

            data class ToolProcessesAreRunning(
                override val processes: List<UninstallResult.Running.Process>
            ) : ProcessesAreRunning

            data class OtherProcessesAreRunning(
                override val processes: List<UninstallResult.Running.Process>
            ) : ProcessesAreRunning

            data class UnknownReason(
                val message: String
            ) : ProcessesState
        }

        data class Idle(val state: ProcessesState, val forceStop: Boolean) : State

        data object ApplyAction : State

        data object Finished : State

        data class TerminatingTool(
            val state: ProcessesState.ToolIsRunning,
            val forceStop: Boolean
        ) : State

        data class TerminatingProcesses(
            val state: ProcessesState.ProcessesAreRunning,
            val forceStop: Boolean
        ) : State
    }

    sealed interface Event {

        data object ButtonPressed : Event

        data class Initialized(val forceStop: Boolean = false) : Event

        data object Success : Event

        data object Failed : Event

        data class UpdateState(val state: State.ProcessesState) : Event
    }

    /**
     * Per-state handlers map an event to the next state; an event with no handler in the current
     * state goes to process, which logs any exception.
     */
    private val stateMachine = stateMachine<State, Event, Event, Event>(State.Initializing) {
        state<State.Initializing> {
            on<Event.Initialized> { _, event -> State.LoadingState(event.forceStop) }
            on<Event.Failed> { _, _ -> State.Finished }
        }
        state<State.LoadingState> {
            on<Event.UpdateState> { current, event -> State.Idle(event.state, current.forceStop) }
        }
        state<State.Idle> {
            on<Event.UpdateState> { current, event -> current.copy(state = event.state) }
            on<Event.ButtonPressed> { current, _ ->
                when (val state = current.state) {
                    // UnknownReason returns the same state, so pressing the button cannot proceed
                    // while the blocker is not a process.
                    ReadyToProceed -> State.ApplyAction
                    is State.ProcessesState.ToolIsRunning ->
                        State.TerminatingTool(state, current.forceStop)

                    is State.ProcessesState.ProcessesAreRunning ->
                        State.TerminatingProcesses(state, current.forceStop)

                    is State.ProcessesState.UnknownReason -> current
                }
            }
        }
        state<State.ApplyAction> {
            on<Event.Success> { _, _ -> State.Finished }
        }
        state<State.TerminatingTool> {
            // A press during termination only raises forceStop, so the next attempt is forced.
            on<Event.ButtonPressed> { current, _ -> current.copy(forceStop = true) }
            on<Event.UpdateState> { current, event ->
                when (val state = event.state) {
                    // The tool still running after a shutdown attempt goes to Idle with forceStop
                    // true, so the next press forces it; other processes or an unknown blocker
                    // reset the flag to false.
                    ReadyToProceed -> State.ApplyAction
                    is ToolIsRunning -> State.Idle(state, true)
                    is ToolProcessesAreRunning ->
                        State.TerminatingProcesses(state, forceStop = current.forceStop)

                    is OtherProcessesAreRunning,
                    is UnknownReason -> State.Idle(event.state, false)
                }
            }
        }
        state<State.TerminatingProcesses> {
            on<Event.ButtonPressed> { current, _ -> current.copy(forceStop = true) }
            on<Event.UpdateState> { current, event ->
                val processesBeingTerminated = current.state.processes.toSet()
                // True when any process still reported was one of those being terminated; for
                // example, terminating pids 10 and 11 when the next check reports 11 gives true.
                val forceStop = (event.state as? State.ProcessesState.ProcessesAreRunning)
                    ?.processes
                    ?.any { it in processesBeingTerminated } ?: false

                when {
                    event.state == ReadyToProceed -> State.ApplyAction
                    event.state is ToolIsRunning -> State.Idle(event.state, current.forceStop)
                    // A forced attempt that still leaves targeted processes alive stops retrying
                    // and waits in Idle with force set.
                    event.state is ToolProcessesAreRunning && current.forceStop && forceStop ->
                        State.Idle(event.state, true)

                    // Otherwise it retries with the computed flag, so a graceful attempt that
                    // leaves survivors is retried forced once, and new unrelated processes get a
                    // graceful attempt.
                    event.state is ToolProcessesAreRunning ->
                        State.TerminatingProcesses(event.state, forceStop = forceStop)

                    else -> State.Idle(event.state, false)
                }
            }
        }
    }

    init {
        coroutineScope.launch {
            // collectLatest cancels the block for the previous state when a new one arrives, which
            // is what ends the endless Idle polling loop and any termination still in progress.
            stateMachine.state.collectLatest { state ->
                when (state) {
                    is State.LoadingState -> {
                        val currentState = withTimeoutOrNull(initialStateLoadingTimeout) {
                            checkRunningProcesses()
                        }
                        // A timed-out check yields null and falls back to ReadyToProceed rather
                        // than blocking the dialog.
                        process(Event.UpdateState(currentState ?: ReadyToProceed))
                    }

                    is State.TerminatingProcesses -> {
                        toolProcessManager.destroy(
                            state.state.processes.map { it.pid },
                            state.forceStop,
                            shutdownTimeout
                        )
                        // The survivors are reported whatever destroy managed, and the
                        // TerminatingProcesses handler decides between retrying, idling or
                        // applying.
                        process(Event.UpdateState(checkRunningProcesses()))
                    }

                    is State.TerminatingTool -> {
                        val toolProcess = state.state.toolProcess
                        toolProcess.shutdown(state.forceStop)
                        // The wait ends early once the tool's state stops reporting running; on
                        // timeout it simply continues and rechecks.
                        withTimeoutOrNull(shutdownTimeout) {
                            toolProcess.state.first { !it.isRunning }
                        }
                        process(Event.UpdateState(checkRunningProcesses()))
                    }

                    is State.Idle -> {
                        // Polls once a second while idle, so the view reflects processes starting
                        // or exiting without user input.
                        while (true) {
                            process(Event.UpdateState(checkRunningProcesses()))

                            delay(1.seconds)
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    val state get() = stateMachine.state

    /**
     * Errors are logged instead of thrown, so the collecting coroutine keeps running after an
     * event that does not fit the current state.
     */
    fun process(event: Event) {
        try {
            stateMachine.process(event)
        } catch (stateMachineException: StateMachineException) {
            Logger.error(LoggedError(stateMachineException.message, stateMachineException, true))
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    private suspend fun checkRunningProcesses(): State.ProcessesState {
        // A running tool process takes precedence over anything canUninstall reports.
        val toolProcess = toolProcessManager.findByChannelId(channelId)
        // The process state may be null, and the check only counts a state that is present and
        // running.
        if (toolProcess != null && toolProcess.state?.value?.isRunning == true) {
            return State.ProcessesState.ToolIsRunning(toolProcess)
        }

        return when (val canUninstall = toolStateManager.canUninstall(channelId)) {
            is UninstallResult.Blocked -> State.ProcessesState.UnknownReason(canUninstall.by)
            is UninstallResult.Running -> {
                // Processes from the tool directory win; for example, A inside it and B outside it
                // give ToolProcessesAreRunning with only A, and B is dropped from this result.
                val (toolProcesses, otherProcesses) =
                    canUninstall.processes.partition(UninstallResult.Running.Process::fromToolDirectory)
                if (toolProcesses.isNotEmpty()) {
                    State.ProcessesState.ToolProcessesAreRunning(toolProcesses)
                } else {
                    State.ProcessesState.OtherProcessesAreRunning(otherProcesses)
                }
            }

            else -> ReadyToProceed
        }
    }
}

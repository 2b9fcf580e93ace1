/*
 * Drives the step of stopping a tool's running processes before an action on one channel. Callers
 * feed events through process() into a StateMachine whose transitions are declared below. A
 * coroutine started in init collects the state flow and runs the work for each state: loading,
 * periodic refresh, or termination. That work reports back as UpdateState events built by
 * checkRunningProcesses(). Because collectLatest cancels the previous state's work when a new
 * state arrives, the endless Idle loop and pending termination checks stop on every transition.
 * Initialized (or Failed) must be sent first to leave Initializing, and Success must be sent from
 * ApplyAction to reach Finished.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.app.logger.LoggedError
import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.StateMachineException
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.isRunning
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

internal class ProcessesTerminationStateMachine(
    private val channelId: ChannelId,
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    coroutineScope: CoroutineScope
) {
    companion object {
        /**
         * If the first check takes longer than this, the loading step assumes nothing is running
         * and reports ReadyToProceed.
         */
        private val initialStateLoadingTimeout = 300.milliseconds
        /**
         * Bounds both the process destroy call and the polling loop that waits for the tool to
         * shut down.
         */
        private val shutdownTimeout = 8.seconds
    }

    sealed interface Event {
        data object ButtonPressed : Event
        data class Initialized(val forceStop: Boolean = false) : Event
        data class UpdateState(val state: State.ProcessesState) : Event
        data object Success : Event
        data object Failed : Event
    }

    sealed interface State {
        data object Initializing : State
        data class LoadingState(val forceStop: Boolean) : State
        data class Idle(val state: ProcessesState, val forceStop: Boolean) : State
        /**
         * forceStop is carried through the states so that a retry can escalate from a graceful
         * stop to a forced one.
         */
        data class TerminatingProcesses(val state: ProcessesState.ProcessesAreRunning, val forceStop: Boolean) : State
        data class TerminatingTool(val state: ProcessesState.ToolIsRunning, val forceStop: Boolean) : State
        data object ApplyAction : State
        data object Finished : State

        /**
         * Snapshot produced by checkRunningProcesses(); the running tool itself takes priority
         * over any other process.
         */
        sealed interface ProcessesState {
            data object ReadyToProceed : ProcessesState

            data class ToolIsRunning(val toolProcess: ToolProcess) : ProcessesState

            /**
             * Lets TerminatingProcesses and the destroy call treat both kinds of process list the
             * same way.
             */
            sealed interface ProcessesAreRunning : ProcessesState {
                val processes: List<UninstallResult.Running.Process>
            }

            data class ToolProcessesAreRunning(override val processes: List<UninstallResult.Running.Process>)
                : ProcessesAreRunning

            data class OtherProcessesAreRunning(override val processes: List<UninstallResult.Running.Process>)
                : ProcessesAreRunning

            data class UnknownReason(val message: String) : ProcessesState
        }
    }

    /**
     * Each handler receives the event as it and the current state as receiver, and returns the
     * next state.
     */
    private val stateMachine: StateMachine<State, Event, Event, Event> = StateMachine.Builder<State, Event, Event, Event>(
        State.Initializing, Event::class
    ).apply {
        state<State.Initializing> {
            on<Event.Failed> {
                State.Finished
            }
            on<Event.Initialized> {
                // upon successful initialization move to state loading phase - we will check the tool state
                // the actual action is described in the state machine's init block
                State.LoadingState(it.forceStop)
            }
        }

        state<State.LoadingState> {
            on<Event.UpdateState> {
                State.Idle(it.state, forceStop)
            }
        }

        state<State.Idle> {
            on<Event.UpdateState> {
                copy(state = it.state)
            }
            on<Event.ButtonPressed> {
                // For example, Idle(ToolIsRunning, false) plus ButtonPressed gives
                // TerminatingTool(..., false). UnknownReason returns the same state, so a
                // StateFlow emits nothing new and the Idle refresh loop keeps running.
                when (val s = state) {
                    State.ProcessesState.ReadyToProceed -> State.ApplyAction
                    is State.ProcessesState.ToolIsRunning -> State.TerminatingTool(s, forceStop)
                    is State.ProcessesState.ProcessesAreRunning -> State.TerminatingProcesses(s, forceStop)
                    is State.ProcessesState.UnknownReason -> this
                }
            }
        }

        state<State.ApplyAction> {
            on<Event.Success> {
                State.Finished
            }
        }

        state<State.TerminatingTool> {
            on<Event.ButtonPressed> {
                // Pressing again while the tool is shutting down yields a new state value.
                // collectLatest then restarts the shutdown with force.
                copy(forceStop = true)
            }
            on<Event.UpdateState> {
                // If the tool is still running after the shutdown attempt, Idle is entered with
                // forceStop true, so the next press forces the shutdown.
                when (val s = it.state) {
                    State.ProcessesState.ReadyToProceed -> State.ApplyAction
                    is State.ProcessesState.ToolIsRunning -> State.Idle(s, true)
                    is State.ProcessesState.ToolProcessesAreRunning -> State.TerminatingProcesses(s, forceStop)
                    is State.ProcessesState.OtherProcessesAreRunning,
                    is State.ProcessesState.UnknownReason -> State.Idle(it.state, false)
                }
            }
        }

        state<State.TerminatingProcesses> {
            on<Event.UpdateState> {
                val processesBeingTerminated = this.state.processes.toSet()
                // if any of the alive processes are also being terminated, that means we tried to kill them, but it didn't work,
                // we need to mark these as eligible for force kill
                val aliveProcesses = (it.state as? State.ProcessesState.ProcessesAreRunning)?.processes
                // This local forceStop shadows the state's property. For example, if pids {10, 11}
                // were being terminated and {11, 12} are alive, it is true; if only {12} is alive,
                // it is false.
                val forceStop = aliveProcesses?.any { p -> p in processesBeingTerminated } == true
                when (val s = it.state) {
                    State.ProcessesState.ReadyToProceed -> State.ApplyAction
                    is State.ProcessesState.ToolIsRunning -> State.Idle(s, this.forceStop)
                    is State.ProcessesState.ToolProcessesAreRunning -> State.TerminatingProcesses(s, forceStop)
                    is State.ProcessesState.OtherProcessesAreRunning,
                    is State.ProcessesState.UnknownReason -> State.Idle(it.state, false)
                }
            }
        }
    }.build()

    init {
        coroutineScope.launch {
            stateMachine.state.collectLatest {
                when (it) {
                    is State.LoadingState -> {
                        // On timeout the null result falls through to ReadyToProceed.
                        val loadedState = withTimeoutOrNull(initialStateLoadingTimeout) {
                            checkRunningProcesses()
                        } ?: State.ProcessesState.ReadyToProceed
                        process(Event.UpdateState(loadedState))
                    }

                    // wait for processes to stop running
                    is State.TerminatingProcesses -> with(it) {
                        // Destroys every pid in the list, then rechecks; the transition table
                        // decides whether to retry, force, or go back to Idle.
                        toolProcessManager.destroy(
                            this.state.processes.map { it.pid },
                            this.forceStop,
                            shutdownTimeout
                        )
                        // check if processes are still alive and continue - the next cycle will decide what to do next
                        process(Event.UpdateState(checkRunningProcesses()))
                    }

                    // wait for the tool process to stop running
                    is State.TerminatingTool -> with(it) {
                        this.state.toolProcess.shutdown(this.forceStop)
                        // the last checked state survives a timeout
                        var nextState: State.ProcessesState? = null
                        // Polls once per second while the tool or processes from its directory are
                        // still alive, stopping early as soon as neither is found.
                        withTimeoutOrNull(shutdownTimeout) {
                            while (true) {
                                nextState = checkRunningProcesses()
                                if (nextState is State.ProcessesState.ToolIsRunning
                                    || nextState is State.ProcessesState.ToolProcessesAreRunning
                                ) {
                                    delay(1.seconds)
                                } else {
                                    break
                                }
                            }
                        }
                        // nextState stays null only if the timeout fires before the first check
                        // completes; in that case one more check is made.
                        process(Event.UpdateState(nextState ?: checkRunningProcesses()))
                    }

                    is State.Idle -> {
                        // while we are in Idle state, let's keep refreshing the state to keep the UI healthy
                        while (true) {
                            // This loop never ends on its own; it is cancelled by collectLatest
                            // when the state leaves Idle.
                            process(Event.UpdateState(checkRunningProcesses()))
                            delay(1.seconds)
                        }
                    }

                    is State.Initializing,
                    is State.ApplyAction,
                    is State.Finished -> Unit // nothing
                }
            }
        }
    }

    val state: StateFlow<State>
        get() = stateMachine.state

    /**
     * Exceptions are logged instead of thrown, so callers and the collector coroutine keep running
     * when an event cannot be applied.
     */
    fun process(event: Event) {
        try {
            stateMachine.process(event)
        } catch (e: StateMachineException) {
            val sanitizedError = LoggedError(e.message, e, true)
            Logger.error(sanitizedError)
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Checks first for a running process of the channel's tool. Only when there is none does it
     * ask the state manager whether uninstall is possible, and it maps that answer to a
     * ProcessesState.
     */
    private suspend fun checkRunningProcesses(): State.ProcessesState {
        // let's look for a running tool process
        val runningToolProcess = toolProcessManager.findByChannelId(channelId)?.takeIf {
            // A process with a null state or null state value counts as not running.
            it.state?.value?.isRunning == true
        }
        return if (runningToolProcess != null) {
            State.ProcessesState.ToolIsRunning(runningToolProcess)
        } else {
            // Any result other than Blocked or Running is treated as ReadyToProceed.
            when (val uninstallState = toolStateManager.canUninstall(channelId)) {
                is UninstallResult.Blocked -> State.ProcessesState.UnknownReason(uninstallState.by)
                is UninstallResult.Running -> {
                    // For example, processes [A (from the tool directory), B (not from it)] give
                    // ToolProcessesAreRunning([A]); B is reported only once no process from the
                    // tool directory is left.
                    val (toolProcesses, otherProcesses) = uninstallState.processes.partition { it.fromToolDirectory }
                    if (toolProcesses.isNotEmpty()) {
                        State.ProcessesState.ToolProcessesAreRunning(toolProcesses)
                    } else {
                        State.ProcessesState.OtherProcessesAreRunning(otherProcesses)
                    }
                }
                else -> State.ProcessesState.ReadyToProceed
            }
        }
    }
}

/*
 * Drives the uninstall dialog by turning the states of a ProcessesTerminationStateMachine into
 * UninstallToolDialogState values, and acts on two of those states itself. One collector loads the
 * installed tool on Initializing and runs the uninstall on ApplyAction, then reports Failed,
 * Initialized or Success back to the machine. Button presses send ButtonPressed. All of this work
 * runs in a private scope under the parent's job. That scope is cancelled when Uninstalled
 * appears, when cancel() is called, or when release() is called before any press.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.Loading
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.Message
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.PrimaryButtonState
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.PrimaryButtonState.Type
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.Ready
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.Uninstalled
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.Event
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.Event.Failed
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.Event.Initialized
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.Event.Success
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ApplyAction
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.Finished
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.Idle
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.Initializing
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.LoadingState
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.OtherProcessesAreRunning
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.ReadyToProceed
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.ToolIsRunning
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.ToolProcessesAreRunning
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.UnknownReason
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.TerminatingProcesses
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.TerminatingTool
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

class UninstallToolDialogViewModelImpl internal constructor(
    private val channelId: ChannelId,
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    parentScope: CoroutineScope
) : UninstallToolDialogViewModel {

    // Supervised child of the parent's job, so a failing child doesn't cancel its siblings
    private val coroutineScope = CoroutineScope(
        parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext.job)
    )

    /**
     * Set by the first primary button press. After that, release() no longer cancels the scope, so
     * an action that has begun keeps running when the dialog is released.
     */
    @Volatile
    private var started = false

    /**
     * Written by the collector while handling Initializing and read only when mapping
     * ReadyToProceed. It is volatile because those two steps run in different coroutines.
     */
    @Volatile
    private var uninstallNote: LocalizableString? = null

    /**
     * Receives this view model's scope, so cancelling that scope also reaches any work the machine
     * launches in it.
     */
    private val stateMachine = ProcessesTerminationStateMachine(
        channelId = channelId,
        toolStateManager = toolStateManager,
        toolProcessManager = toolProcessManager,
        coroutineScope = coroutineScope
    )

    /**
     * Each machine state maps to one dialog state. The forceStop flag picks between the plain
     * variant and the failed or forced variant. For example, Idle(ToolIsRunning) with
     * forceStop=false gives ToolIsRunning with a QuitTool button, and with forceStop=true it gives
     * FailedToQuitTool with ForceQuitTool. Because sharing starts lazily, readers see Loading
     * until the first subscriber starts the mapping.
     */
    override val state: StateFlow<UninstallToolDialogState> = stateMachine.state
        .map { smState ->
            when (smState) {
                // Initializing and every LoadingState show the same spinner. The dialog does not
                // tell them apart.
                Initializing, is LoadingState -> Loading
                Finished -> Uninstalled
                // The uninstall is running, so the Uninstall button stays visible but disabled to
                // prevent a second press.
                ApplyAction -> Ready(
                    message = Message.Uninstalling,
                    primaryButton = PrimaryButtonState(Type.Uninstall, enabled = false),
                    showLoader = true
                )

                is TerminatingProcesses -> when (smState.state) {
                    is OtherProcessesAreRunning -> Ready(
                        message = Message.TerminatingProcesses,
                        primaryButton = PrimaryButtonState(
                            Type.ForceStopProcesses,
                            enabled = !smState.forceStop
                        ),
                        showLoader = true
                    )

                    else -> Ready(
                        message = Message.TerminatingTool,
                        showLoader = true,
                        primaryButton = PrimaryButtonState(
                            type = Type.ForceQuitTool,
                            enabled = !smState.forceStop
                        )
                    )
                }

                is TerminatingTool -> Ready(
                    message = Message.TerminatingTool,
                    showLoader = true,
                    primaryButton = PrimaryButtonState(
                        type = Type.ForceQuitTool,
                        enabled = !smState.forceStop
                    )
                )

                is Idle -> when (val smProcessState = smState.state) {
                    // This is the only place the note appears. It is read when the mapping runs,
                    // and it is stored before Initialized is sent, so any state the machine emits
                    // in response already sees it.
                    ReadyToProceed -> Ready(
                        message = Message.ReadyToUninstall,
                        primaryButton = PrimaryButtonState(Type.Uninstall),
                        note = uninstallNote
                    )

                    is ToolIsRunning, is ToolProcessesAreRunning -> Ready(
                        message = if (smState.forceStop) Message.FailedToQuitTool else Message.ToolIsRunning,
                        primaryButton = PrimaryButtonState(
                            if (smState.forceStop)
                                Type.ForceQuitTool
                            else
                                Type.QuitTool
                        )
                    )

                    is OtherProcessesAreRunning -> Ready(
                        message = Message.ProcessesAreRunning,
                        processes = smProcessState.processes,
                        primaryButton = PrimaryButtonState(
                            if (smState.forceStop)
                                Type.ForceStopProcesses
                            else
                                Type.StopProcesses
                        )
                    )

                    is UnknownReason -> Ready(
                        message = Message.UnknownReason(value = smProcessState.message),
                        primaryButton = PrimaryButtonState(Type.Uninstall, enabled = false)
                    )
                }
            }
        }
        .stateIn(
            scope = coroutineScope,
            started = SharingStarted.Lazily,
            initialValue = Loading
        )

    /**
     * Assigned only when the installed tool is found. If the lookup fails, or this is read before
     * Initializing is handled, it throws UninitializedPropertyAccessException.
     */
    override lateinit var toolName: String
        private set

    init {
        coroutineScope.launch {
            // collectLatest cancels the handler for the previous state when a new one arrives. An
            // uninstall still running when the machine moves on would therefore be cancelled.
            stateMachine.state.collectLatest { state ->
                when (state) {
                    Initializing -> {
                        // Reads the current snapshot once rather than waiting for the tool to
                        // appear.
                        val tool = toolStateManager.getInstalledTool(channelId).value
                        if (tool == null) {
                            // A missing tool skips the name and note assignments and reports
                            // failure instead.
                            process(Failed)
                            return@collectLatest
                        }
                        toolName = tool.toolName
                        uninstallNote = tool.uninstallNote

                        // Sent only after toolName and uninstallNote are set, so the states that
                        // follow can rely on both.
                        process(Initialized())
                    }

                    ApplyAction -> {
                        // Success is sent only after this call returns. If it throws, this
                        // collector coroutine ends, and the supervisor job keeps the other
                        // coroutines in the scope alive.
                        toolStateManager.uninstall(channelId)
                        process(Success)
                    }

                    else -> {}
                }
            }
        }

        // Release the scope once the tool has been uninstalled
        coroutineScope.launch {
            // Subscribing here starts the lazily shared state right away. The coroutine suspends
            // until a mapped Uninstalled value is seen.
            state.first { it is Uninstalled }
            // Cancelling stops the state collector, the shared state flow and this coroutine
            // together.
            coroutineScope.cancel()
        }
    }

    private fun process(event: Event) {
        // Every event from this class reaches the machine through this one method.
        stateMachine.process(event)
    }

    override fun primaryButtonPressed() {
        // Set before launching, so a release() that follows a press immediately does not cancel
        // the pending event.
        started = true
        // If the scope is already cancelled, the launched coroutine never runs and the press has
        // no effect.
        coroutineScope.launch {
            process(Event.ButtonPressed)
        }
    }

    override fun cancel() {
        // Cancels unconditionally, even while an uninstall is in progress.
        coroutineScope.cancel()
    }

    override fun release() {
        // Does nothing once a press has started an action, which leaves the scope to be released
        // by the Uninstalled watcher.
        if (!started) coroutineScope.cancel()
    }
}

package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.common.ThrottlingExecutor
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Prevents an app restart while any channel other than Toolbox is busy.
 * When a restart is requested, pending updates of the other channels are cancelled.
 */
class RestartDuringUpdateDisabler(
    internal val toolManager: ToolManager,
    appRestartInhibitor: AppRestartInhibitor,
    coroutineScope: CoroutineScope,
) {

    /**
     * Both the restart-request collector and every channel-state collector route cancellation
     * through this one executor, with a one-second interval.
     */
    private val throttlingExecutor = ThrottlingExecutor(1.seconds, coroutineScope, null)

    init {

        // listen to model changes to set up a channel state handler for each channel
        coroutineScope.launch {
            // Only the set of non-Toolbox channel ids matters here, so collectors are
            // re-registered when channels appear or disappear, not on every state change.
            toolManager.model
                .map { model -> model.keys.filter { it != WellKnownChannelId.toolbox } }
                .distinctUntilChanged()
                .onChange(emptySet()) { oldValue, newValue ->

                    oldValue.filterNot { newValue.contains(it) }.forEach { id ->
                        appRestartInhibitor.enableRestart(id)
                    }

                    // for each channel, update the restart inhibition whenever the state of this channel changes
                    newValue.forEach { channelId ->
                        launch(currentCoroutineContext()) {
                            // A channel without a state flow is skipped.
                            toolManager.channelState[channelId]?.collect { state ->

                                if (appRestartInhibitor.restartRequested.value) {
                                    // While a restart is requested, each state change retries
                                    // cancellation, because a channel that has just gone idle may
                                    // now let pending updates be cancelled.
                                    cancelAllPendingExceptToolbox()
                                }

                                when (state) {
                                    // As long as the channel is doing something, we should not restart.
                                    is ChannelState.Idle, is ChannelState.Terminal, is ChannelState.ConfigurationPending ->
                                        appRestartInhibitor.enableRestart(channelId)
                                    else -> appRestartInhibitor.preventRestart(channelId)
                                }
                            }
                        }
                    }
                }
        }

        // when an app restart is requested, cancel any pending action on every channel except for toolbox
        coroutineScope.launch {

            appRestartInhibitor.restartRequested.filter { it }.collectLatest {
                cancelAllPendingExceptToolbox()
            }
        }
    }

    internal fun cancelAllPendingExceptToolbox() {
        throttlingExecutor.execute {

            // if any channel is in the process of updating, do nothing. otherwise
            // cancel any pending update on any tool other than Toolbox
            val preventingRestart = toolManager.channelState
                .filter { (channelId, stateFlow) ->
                    val state = stateFlow.value
                    // UpdatePending does not count as busy, since those channels are the ones to
                    // be cancelled.
                    channelId != WellKnownChannelId.toolbox
                        && state !is ChannelState.Idle
                        && state !is ChannelState.Terminal
                        && state !is ChannelState.ConfigurationPending
                        && state !is ChannelState.UpdatePending
                }

            Logger.debug("Preventing restart: ${preventingRestart.map { "${it.key}:${it.value.value::class.simpleName}" }}")

            // Cancellation is all-or-nothing: one busy channel blocks cancelling every pending
            // update.
            if (preventingRestart.isEmpty()) {
                toolManager.model.value.forEach { (channelId, state) ->
                    if (channelId != WellKnownChannelId.toolbox && state is ChannelState.UpdatePending) {
                        // A failed cancel is logged and the loop continues with the remaining
                        // channels.
                        try {
                            toolManager.cancel(channelId)
                        } catch (t: Throwable) {
                            Logger.warn(t, "Cannot cancel pending update")
                        }
                    }
                }
            }
        }
    }

}

/*
 * Defines, for each kind of channel state, which event kinds move it to which next state. The
 * table is built once into a private machine, and callers pass it a current state and an event
 * through invoke. Each handler reads the current state's channel, tool and changeOptions and
 * builds a fresh ChannelState, often swapping in channel, tool, error or configurator values
 * carried by the event. The class keeps no current state of its own, so the caller must hold the
 * returned state and pass it back with the next event.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.SupportRestart
import com.jetbrains.toolbox.tools.model.State

@Suppress("CanSealedSubClassBeObject")
internal class ChannelStateMachine {
  /**
   * Every next state built here carries changeOptions over unchanged, except Uninstalled, which
   * takes only channel and tool.
   */
  private val stm = machine<ChannelState, ChannelEvent, State> {

    state<ChannelState.Idle> {
      // Stays Idle but adopts the channel and tool of the event's new tool instance.
      on<ChannelEvent.ToolInstanceChanged> { _, event: ChannelEvent.ToolInstanceChanged ->
        ChannelState.Idle(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
      }

      on<ChannelEvent.ConfigurationRequired> { _, event: ChannelEvent.ConfigurationRequired ->
        ChannelState.ConfigurationPending(channel, tool, changeOptions, SupportRestart.State.Initial,
          event.actionOnFinish, event.promise)
      }

      on<ChannelEvent.Request.Configure> {
        // A direct Configure request supplies no terminator, so a NoopTerminator fills that slot,
        // unlike ConfigurationRequired, which takes its terminator and promise from the event.
        // Both paths start the restart state at Initial.
        ChannelState.ConfigurationPending(channel, tool, changeOptions, SupportRestart.State.Initial,
          NoopTerminator(origin = "Initial termination"),
          event.configurator)
      }

      on<ChannelEvent.RestartStateChanged> { state, _ -> state }

      on<ChannelEvent.Completed> { _, e -> ChannelState.Refreshing(e.channel, e.tool, changeOptions) }

      on<ChannelEvent.Request.Close> { state, _ -> state }
    }

    // Unlike Idle, a failure here leads to InitializingFailed with the event's error display
    // config, and there is no handler for instance changes.
    state<ChannelState.Initializing> {
      on<ChannelEvent.ConfigurationRequired> { _, event: ChannelEvent.ConfigurationRequired ->
        ChannelState.ConfigurationPending(channel, tool, changeOptions, SupportRestart.State.Initial,
          event.actionOnFinish, event.promise)
      }

      on<ChannelEvent.Request.Configure> {
        ChannelState.ConfigurationPending(channel, tool, changeOptions, SupportRestart.State.Initial,
          NoopTerminator(origin = "Initial termination"),
          event.configurator)
      }

      on<ChannelEvent.Completed> { _, e -> ChannelState.Refreshing(e.channel, e.tool, changeOptions) }

      on<ChannelEvent.Failed> { _, e -> ChannelState.InitializingFailed(channel, tool, e.errorDisplayConfig, changeOptions) }
    }

    // Completed returns to Idle, so a channel cycles Idle, Completed, Refreshing, Completed, Idle.
    // Configure and Close requests return the current state unchanged.
    state<ChannelState.Refreshing> {

      on<ChannelEvent.RefreshErrorAvailable> { _, event: ChannelEvent.RefreshErrorAvailable ->
        ChannelState.RefreshFailed(errorDisplayConfig = event.errorDisplayConfig, channel = channel, tool = tool, changeOptions = changeOptions)
      }

      on<ChannelEvent.Completed> { _, e -> ChannelState.Idle(e.channel, e.tool, changeOptions) }

      on<ChannelEvent.ToolInstanceChanged> { _, event ->
        ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
      }

      on<ChannelEvent.Request.StopToUpdate> { state, _ ->

        // when the tool still has the application running, we stop it before update; we need
        // it still be "Updating" even if the tool has no activity already
        val nextRestartState = if (activity !== ToolActivity.None) SupportRestart.State.ToolIsStopping() else SupportRestart.State.ToolIsAlreadyStopped()

        // For example, activity None gives ToolIsAlreadyStopped, and any other activity gives
        // ToolIsStopping. Either way the state stays Refreshing and also receives the update
        // policy taken from changeOptions.
        ChannelState.Refreshing(channel, tool, changeOptions, nextRestartState, changeOptions.updatePolicy)
      }

      on<ChannelEvent.Request.Configure> { it, _ ->
        it
      }

      on<ChannelEvent.ConfigurationRequired> { _, event: ChannelEvent.ConfigurationRequired ->
        ChannelState.ConfigurationPending(channel, tool, changeOptions, SupportRestart.State.Initial,
          event.actionOnFinish, event.promise)
      }

      on<ChannelEvent.Request.Close> { state, _ ->
        // no way to cancel something
        state
      }

    }

    // Completed goes on to Refreshing, while Cancel goes back to Idle. An instance change keeps
    // the same configurator but takes the channel and tool from the event.
    state<ChannelState.ApplyingConfigurator> {
      on<ChannelEvent.Completed> { _, _ -> ChannelState.Refreshing(channel, tool, changeOptions) }

      on<ChannelEvent.Failed> { _, e -> ChannelState.ApplyingConfiguratorFailed(e.errorDisplayConfig, channel, tool, changeOptions) }

      on<ChannelEvent.Request.Cancel> { _, _ -> ChannelState.Idle(channel, tool, changeOptions) }

      on<ChannelEvent.ToolInstanceChanged> { _, e -> ChannelState.ApplyingConfigurator(e.toolInstance.channel, e.toolInstance.tool, changeOptions, this.configurator) }
    }

    // The terminator and configurator are kept through instance and restart-state changes.
    // Completed hands the pending configurator to ApplyingConfigurator, while Failed and Cancel
    // both fall back to Idle and drop them.
    state<ChannelState.ConfigurationPending> {

      // If the terminator has the same purpose, the same state object comes back. Otherwise the
      // terminator and configurator are replaced and the existing restartState is kept.
      on<ChannelEvent.ConfigurationOnClosedToolRequired> { state, event: ChannelEvent.ConfigurationOnClosedToolRequired ->
        if (this.terminator.isTerminationPurposeEqual(event.terminator)) {
          // the state is already what we want (termination is under way for the same purpose)
          state
        }
        else {
          ChannelState.ConfigurationPending(channel, tool, changeOptions, restartState, event.terminator, event.configurator)
        }
      }

      on<ChannelEvent.ToolInstanceChanged> { _: ChannelState.ConfigurationPending, event: ChannelEvent.ToolInstanceChanged ->
        ChannelState.ConfigurationPending(event.toolInstance.channel, event.toolInstance.tool, changeOptions, restartState, terminator, configurator)
      }

      on<ChannelEvent.Request.StopToUpdate> { _, _ ->
        ChannelState.ConfigurationPending(channel, tool, changeOptions, SupportRestart.State.ToolIsStopping(), terminator, configurator)
      }

      on<ChannelEvent.RestartStateChanged> { it, event ->
        ChannelState.ConfigurationPending(channel, tool, changeOptions, event.state, terminator, configurator)
      }

      on<ChannelEvent.Completed> { state, _ ->
        ChannelState.ApplyingConfigurator(state.channel, state.tool, changeOptions, state.configurator)
      }

      on<ChannelEvent.Failed> { state, _ ->
        ChannelState.Idle(state.channel, state.tool, changeOptions)
      }

      on<ChannelEvent.Request.Cancel> { state, _ ->
        ChannelState.Idle(state.channel, state.tool, changeOptions)
      }
    }

    // Only Completed is handled here, and the channel and tool for Idle come from the event rather
    // than the state.
    state<ChannelState.ResettingSettings> {
      on<ChannelEvent.Completed> { _, event ->
        ChannelState.Idle(event.channel, event.tool, changeOptions)
      }
    }

    // Instance changes during uninstall return the current state unchanged, and a failed uninstall
    // returns the channel to Idle.
    state<ChannelState.Uninstalling> {
      on<ChannelEvent.Uninstalled> { _, _ -> ChannelState.Uninstalled(channel, tool) }
      on<ChannelEvent.UninstallFailed> { _, _ -> ChannelState.Idle(channel, tool, changeOptions) }

      on<ChannelEvent.ToolInstanceChanged> { state, _ -> state }
    }

    state<ChannelState.UpdateFailed> {
      // The channel is copied with its update filter's failedUpdate set from the event, and
      // refreshing starts from that copy.
      on<ChannelEvent.UpdatePostponed> { state, event: ChannelEvent.UpdatePostponed ->
        ChannelState.Refreshing(state.channel.copy(updateFilter = state.channel.updateFilter.copy(failedUpdate = event.failedUpdate)),
          state.tool, changeOptions)
      }

    }
  }

  /**
   * Lets callers write machine(state, event) and returns whatever the built machine's transition
   * gives for that pair.
   */
  operator fun invoke(state: ChannelState, event: ChannelEvent) = stm.transition(state, event)
}

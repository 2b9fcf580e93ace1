package com.jetbrains.toolbox.api.remoteDev.states

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * The state of a remote environment as its provider reports it.
 */
interface RemoteEnvironmentState {
  /**
   * Whether the host can connect to the environment in this state.
   */
  val isReachable: Boolean

  /**
   * Whether this state is shown in place of the agent's connection state.
   */
  val isPriorityShow: Boolean
    get() = false
}

/**
 * The states the host knows how to show.
 */
enum class StandardRemoteEnvironmentState(
  override val isReachable: Boolean,
  override val isPriorityShow: Boolean = false,
) : RemoteEnvironmentState {
  Active(true),
  Inactive(false),
  Unreachable(false),
  Error(false),
  Unhealthy(true, true),
  Hibernating(false),
  Hibernated(false),
  Restarting(false),
  Initializing(false),
  Activating(false),
  Created(false),
  Deleting(false),
  Deleted(false),
  Failed(false),
  FailedToStart(false),
  PreparingTool(true, true),
}

/**
 * A state of the provider's own, with a label shown as it is.
 */
@Deprecated("Use CustomRemoteEnvironmentStateV2, whose label is translated")
open class CustomRemoteEnvironmentState(
  val label: String,
  val color: StateColor?,
  override val isReachable: Boolean,
  val icon: EnvironmentStateIcons? = null,
) : RemoteEnvironmentState

/**
 * A state of the provider's own. [iconId] is the id of one of [EnvironmentStateIcons]; an unknown
 * id shows no icon. Only an active state can be connected to; [isInitialized] tells a settled
 * state from one on the way.
 */
open class CustomRemoteEnvironmentStateV2(
  val label: LocalizableString,
  val color: StateColor?,
  val isActive: Boolean,
  val iconId: String?,
  val isInitialized: Boolean = false,
) : RemoteEnvironmentState {
  constructor(
    label: LocalizableString,
    color: StateColor?,
    isActive: Boolean,
    icon: EnvironmentStateIcons,
    isInitialized: Boolean = false,
  ) : this(label, color, isActive, icon.id, isInitialized)

  val icon: EnvironmentStateIcons
    get() = EnvironmentStateIcons.entries.firstOrNull { it.id == iconId } ?: EnvironmentStateIcons.NoIcon

  override val isReachable: Boolean
    get() = isActive
}

/**
 * The icons a state can show next to its label.
 */
enum class EnvironmentStateIcons(val id: String) {
  Active("active"),
  Connecting("connecting"),
  Error("error"),
  Hibernated("hibernated"),
  Offline("offline"),
  NoIcon("noIcon"),
}

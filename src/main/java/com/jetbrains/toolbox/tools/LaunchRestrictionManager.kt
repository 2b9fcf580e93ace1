package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps channels from launching their tool while something works on them (for example while the
 * organization's settings are applied to the tool).
 */
interface LaunchRestrictionManager {
  /** The channels that may not launch now, with the reasons. */
  val isLaunchProhibited: StateFlow<Map<ChannelId, Set<LaunchProhibitionReason>>>

  fun prohibitLaunch(channelId: ChannelId, reason: LaunchProhibitionReason)

  /** Lifts [reason] from the channel, or every reason when [reason] is null. */
  fun allowLaunch(channelId: ChannelId, reason: LaunchProhibitionReason? = null)

  enum class LaunchProhibitionReason {
    CONFIGURING_BY_ENTERPRISE,
  }
}

/*
 * Keeps, per channel, the set of reasons that currently prohibit launching, in one immutable map
 * published through a state flow. A channel stays in the map only while it has at least one
 * reason.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LaunchRestrictionManagerImpl : LaunchRestrictionManager {
  private val _launchProhibited = MutableStateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>>(emptyMap())

  override val isLaunchProhibited: StateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>> =
    _launchProhibited.asStateFlow()

  override fun prohibitLaunch(channelId: ChannelId, reason: LaunchRestrictionManager.LaunchProhibitionReason) {
    // update retries the lambda until its compare-and-set succeeds, so concurrent prohibit and
    // allow calls do not lose each other's changes.
    _launchProhibited.update {
      it + (channelId to ((it[channelId] ?: emptySet()) + reason))
    }
  }

  override fun allowLaunch(channelId: ChannelId, reason: LaunchRestrictionManager.LaunchProhibitionReason?) {
    _launchProhibited.update {
      when {
        // A null reason lifts every restriction on the channel at once.
        reason == null -> it - channelId
        else -> {
          val remaining = (it[channelId] ?: emptySet()) - reason
          when (remaining.isEmpty()) {
            true -> it - channelId
            false -> it + (channelId to remaining)
          }
        }
      }
    }
  }
}

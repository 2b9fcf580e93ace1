/*
 * A launch restriction manager that records nothing; its flow only ever holds an empty map.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.tools.model.ChannelId

import kotlinx.coroutines.flow.StateFlow

class EmptyLaunchRestrictionManager : LaunchRestrictionManager {
    /**
     * Starts empty, and nothing in this class updates it.
     */
    override val isLaunchProhibited: StateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>> = SingleStateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>>(emptyMap())
    /**
     * Ignores both arguments, leaving the flow unchanged.
     */
    override fun prohibitLaunch(
        channelId: ChannelId,
        reason: LaunchRestrictionManager.LaunchProhibitionReason
    ) {
    }

    /**
     * Also a no-op for any reason, including null.
     */
    override fun allowLaunch(
        channelId: ChannelId,
        reason: LaunchRestrictionManager.LaunchProhibitionReason?
    ) {
    }
}

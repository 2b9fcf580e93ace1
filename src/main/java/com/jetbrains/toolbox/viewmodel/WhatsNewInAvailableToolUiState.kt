/*
 * Snapshot produced by WhatsNewInAvailableToolViewModel; channelId and channelState are null when
 * no installed channel matches the distribution.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState

data class WhatsNewInAvailableToolUiState(
    val toolName: String,
    val distributionId: DistributionId,
    val isInstalled: Boolean,
    val channelId: ChannelId?,
    val channelState: ChannelState?,
    val whatsNew: WhatsNew?,
)

/*
 * Immutable view state pairing an available tool's release notes with its install footer, either
 * of which may be null; only this module can construct it.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.ToolInstallFooterViewState

/**
 * The three private fields still count in equals, hashCode and toString, though views can read
 * only whatsNew and footer.
 */
data class WhatsNewInAvailableToolUiState internal constructor(
    private val toolName: String,
    private val distributionId: DistributionId,
    private val channelId: ChannelId?,
    val whatsNew: WhatsNew?,
    val footer: ToolInstallFooterViewState?,
)

/*
 * Holds what the what's-new view of an available tool needs: its name, distribution, icon,
 * what's-new content and optional install state. Because channelId is private, it still takes part
 * in equality and copy but cannot be read from outside.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallViewState

data class WhatsNewInAvailableToolUiState(
    val toolName: String,
    val distributionId: DistributionId,
    val icon: ImageId?,
    private val channelId: ChannelId?,
    val whatsNew: WhatsNew?,
    val install: ToolInstallViewState?
)

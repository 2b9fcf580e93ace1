/*
 * Pairs an installed tool's info with the remote channel it belongs to.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId

data class SshInstalledToolState(
    val channelId: RemoteChannelId,
    val info: InstalledToolInfo,
)

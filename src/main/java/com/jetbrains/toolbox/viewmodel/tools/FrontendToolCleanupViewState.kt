/*
 * Holds the frontend cleanup screen's list, where each entry carries the channel to uninstall, its
 * build, display name, disk size and last use, which is null when unknown.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.datetime.Instant

data class FrontendToolCleanupViewState(val tools: List<FrontendTool>) {
    data class FrontendTool(
        val channelId: ChannelId,
        val version: BuildNumber,
        val nameWithVersion: String,
        val totalSize: FileSize,
        val lastUsedAt: Instant?,
    )
}

/*
 * Bundles what an install footer shows: its text, a distribution id, and a channel and progress
 * that may be null.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.tools.model.ChannelId

public data class ToolInstallFooterViewState private constructor(
    public val installText: String,
    public val distributionId: DistributionId,
    public val channelId: ChannelId?,
    public val installProgress: InstallProgressViewState?
) {
}

package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.ToolLinkViewState

/** The overview of an available tool: its description, links, and the version and distribution it offers. */
data class ToolOverviewViewState(
    val toolId: ToolId,
    val description: String,
    val links: List<ToolLinkViewState>,
    val versionName: String,
    val distributionId: DistributionId,
)

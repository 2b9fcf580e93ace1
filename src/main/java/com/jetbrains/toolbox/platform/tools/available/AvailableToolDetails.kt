package com.jetbrains.toolbox.platform.tools.available

import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * Available tool details passed to [AvailableToolsProviderContributor.contributeToolDetails]
 *
 * @property toolId Tool unique identifier
 * @property description Detailed description of the tool
 * @property links Links to be displayed in tool details
 */
public data class AvailableToolDetails(
    val toolId: ToolId,
    private val description: String?,
    private val links: List<AvailableLink>
)

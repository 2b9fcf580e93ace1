package com.jetbrains.toolbox.platform.tools.available

import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.LocalDate

/**
 * Available tool metadata passed to [AvailableToolsProviderContributor.contributeToolMetadata]
 *
 * @property toolId Tool unique identifier
 * @property description Detailed description of the tool
 * @property htmlOverview Overview HTML of the tool
 * @property licenseAgreement Tool license agreement
 * @property links Links to be displayed in tool details
 * @property releaseDate Tool release date
 */
public data class AvailableToolMetadata(
    val toolId: ToolId,
    private val description: String?,
    private val htmlOverview: String?,
    private val licenseAgreement: String?,
    private val links: List<AvailableLink>,
    private val releaseDate: LocalDate?
)

package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import kotlinx.serialization.Serializable
import kotlin.collections.setOfNotNull

/**
 * Describes an available tool: its available stable version and a human description of the tool.
 *
 * [allDataIds] holds the description text id and, when present, the icon image id.
 */
@Serializable
data class AvailableToolDescriptionDto(
    val description: DataIdDto.TextIdDto,
    val homeUrl: String,
    val additionalLinks: List<ProductOverviewAdditionalLink>?,
    val stableVersion: StableVersion,
    val icon: DataIdDto.ImageIdDto? = null,
) : ContainsDataId {
    /**
     * setOfNotNull drops a null icon, so the set has one or two ids. It is computed at
     * construction, so copy() refreshes it, and equals/hashCode ignore it.
     */
    override val allDataIds: Set<DataIdDto> = setOfNotNull(
        description,
        icon
    )

    /**
     * downloadSize defaults to null, so payloads without it still decode.
     */
    @Serializable
    data class StableVersion(
        val name: String,
        @Serializable(with = BuildNumberSerializer::class)
        val latestBuild: BuildNumber,
        val downloadSize: Long? = null,
    )
}

/*
 * Serializable description of an available tool: a text data id for its description, a home URL,
 * optional extra links, and its stable version's name and latest build. It exposes the description
 * as its data id.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.serialization.Serializable

@Serializable
data class AvailableToolDescriptionDto(
    val description: DataIdDto.TextIdDto,
    val homeUrl: String,
    val additionalLinks: List<ProductOverviewAdditionalLink>?,
    val stableVersion: StableVersion,
) : ContainsDataId {
    /**
     * Set once at construction from description, so it holds exactly that one id.
     */
    override val allDataIds: Set<DataIdDto.TextIdDto> = setOf(
        description
    )

    /**
     * The latest build number is encoded through BuildNumberSerializer.
     */
    @Serializable
    data class StableVersion(
        val name: String,
        @Serializable(with = BuildNumberSerializer::class)
        val latestBuild: BuildNumber,
    )
}

/*
 * Serializable catalogue of available tools, each with display metadata, supported languages and
 * latest stable build, plus a fromTbe flag. The list and each tool both expose the data IDs they
 * reference through ContainsDataId, and the list builds its set from its tools.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlin.collections.setOfNotNull
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class AvailableToolsListDto(
    val tools: List<Tool>,
    val fromTbe: Boolean,
) : ContainsDataId {
    /**
     * Evaluated once at construction and stored, so it takes no part in data-class equals or copy
     * parameters; a copy with different tools recomputes it.
     */
    override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(tools)

    @Serializable
    data class Tool(
        val id: ApplicationType,
        val name: String,
        val icon: DataIdDto.ImageIdDto?,
        val vendor: String?,
        val description: DataIdDto.TextIdDto,
        val htmlDescription: DataIdDto.TextIdDto?,
        @Serializable(with = LocalDateIso8601Serializer::class)
        val launched: LocalDate?,
        val languages: List<SupportedLanguage>,
        val latestStableBuild: BuildNumber,
        val latestStableVersionName: String,
        val freshnessPeriod: FreshnessPeriod?,
        val salesCode: String?,
    ) : ContainsDataId {
        // A null icon or htmlDescription is dropped, while description is always included; a tool
        // with neither optional field yields a one-element set.
        override val allDataIds: Set<DataIdDto> = setOfNotNull(
            icon,
            description,
            htmlDescription,
        )
    }
}

/*
 * Describes one available tool build as a serializable record, with custom serializers for the
 * build number, tool id and release time. It and its nested license record each report the data
 * ids they reference through allDataIds, assembled from the license, what's-new and icon parts.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Only icon and downloadSize have defaults, so only they may be missing from decoded input;
 * released uses ISO 8601 local date-time, carrying no time zone.
 */
@Serializable
data class AvailableToolBuildDto(
    @Serializable(with = BuildNumberSerializer::class)
    val buildNumber: BuildNumber,
    @Serializable(with = ToolIdSerializer::class)
    val toolId: ToolId,
    val toolName: String,
    val versionName: String,
    val displayName: String,
    @Serializable(with = LocalDateTimeIso8601Serializer::class)
    val released: LocalDateTime?,
    val licenseAgreement: LicenseAgreement?,
    val whatsNew: WhatsNewDto?,
    val icon: DataIdDto.ImageIdDto? = null,
    val downloadSize: Long? = null,
) : ContainsDataId {
    @Serializable
    data class LicenseAgreement(
        val fullHtml: DataIdDto.TextIdDto,
        val required: Boolean,
    ) : ContainsDataId {
        /**
         * The required flag is not an id, so the set always holds exactly the full HTML text id.
         */
        override val allDataIds: Set<DataIdDto.TextIdDto> = setOf(fullHtml)
    }

    /**
     * Computed once at construction; buildNumber, toolId, the name strings and downloadSize
     * contribute no ids.
     */
    override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(
        licenseAgreement,
        whatsNew,
        icon,
    )
}

/*
 * Describes an available tool build as a serializable record. It holds the build's names, an
 * optional release time written as ISO-8601 text, and optional license and what's-new parts.
 * Through ContainsDataId it reports the data ids that those nested parts reference.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class AvailableToolBuildDto(
    val buildNumber: BuildNumber,
    val toolId: ApplicationType,
    val toolName: String,
    val versionName: String,
    val displayName: String,
    @Serializable(with = LocalDateTimeIso8601Serializer::class)
    val released: LocalDateTime?,
    val licenseAgreement: LicenseAgreement?,
    val whatsNew: WhatsNewDto?,
) : ContainsDataId {

    @Serializable
    data class LicenseAgreement(
        val fullHtml: DataIdDto.TextIdDto,
        val required: Boolean
    ) : ContainsDataId {
        /**
         * A license references exactly one id, its full HTML text, whether or not acceptance is
         * required.
         */
        override val allDataIds: Set<DataIdDto.TextIdDto> = setOf(fullHtml)
    }

    /**
     * Evaluated once at construction, passing both nullable parts straight to collectDataIdsFrom.
     */
    override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(
        licenseAgreement,
        whatsNew
    )
}

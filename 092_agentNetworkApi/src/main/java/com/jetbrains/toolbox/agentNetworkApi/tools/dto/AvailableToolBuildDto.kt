/*
 * Describes one available tool build for serialization, with custom serializers for the build
 * number and tool id and ISO-8601 text for the release time. The build and its nested license
 * agreement both expose the data ids they reference through ContainsDataId, so callers can collect
 * them.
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

@Serializable
data class AvailableToolBuildDto(
  @Serializable(with = BuildNumberSerializer::class)
  val buildNumber: BuildNumber,
  @Serializable(with = ToolIdSerializer::class)
  val toolId: ToolId,
  val toolName: String,
  val versionName: String,
  val displayName: String,
  @Serializable(LocalDateTimeIso8601Serializer::class)
  val released: LocalDateTime?,
  val licenseAgreement: LicenseAgreement?,
  val whatsNew: WhatsNewDto?,
) : ContainsDataId {
  /**
   * Computed once at construction from licenseAgreement and whatsNew only; being outside the
   * primary constructor, it takes no part in equals, hashCode or copy.
   */
  override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(licenseAgreement, whatsNew)

  @Serializable
  data class LicenseAgreement(
    val fullHtml: DataIdDto.TextIdDto,
    val required: Boolean
  ) : ContainsDataId {
    // The agreement references only its full HTML text, so this set always holds exactly one id.
    override val allDataIds: Set<DataIdDto.TextIdDto> = setOf(fullHtml)
  }
}

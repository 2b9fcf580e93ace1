/*
 * Serializable data carrying the tools available to install, plus a fromTbe flag. Each tool
 * reports the text and image IDs it references, and the list builds its own ID set from those
 * tools with collectDataIdsFrom.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AvailableToolsListDto(
  val tools: List<Tool>,
  val fromTbe: Boolean,
) : ContainsDataId {

  /**
   * Computed once when the object is built. It is declared in the class body, so data-class
   * equals, hashCode and toString ignore it.
   */
  override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(tools)

  /**
   * The tool ID is serialized under the key "id". downloadSize defaults to null, so input may omit
   * it.
   */
  @Serializable
  data class Tool(
    @SerialName("id") val toolId: ToolId,
    val name: String,
    val icon: DataIdDto.ImageIdDto?,
    val vendor: String?,
    val description: DataIdDto.TextIdDto,
    val htmlDescription: DataIdDto.TextIdDto?,
    val launched: LocalDate?,
    val languages: List<SupportedLanguage>,
    val latestStableBuild: BuildNumber,
    val latestStableVersionName: String,
    val freshnessPeriod: FreshnessPeriod?,
    val licenseInfo: LicenseInfo?,
    val downloadSize: Long? = null,
  ) : ContainsDataId {

    // setOfNotNull drops a missing icon or htmlDescription, so a tool with neither gives a
    // one-element set holding only description.
    override val allDataIds: Set<DataIdDto> = setOfNotNull(
      icon,
      description,
      htmlDescription,
    )
  }
}

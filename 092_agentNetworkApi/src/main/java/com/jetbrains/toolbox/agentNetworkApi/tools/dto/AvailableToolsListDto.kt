/*
 * Describes a serializable list of tools, where each tool carries display, build and licensing
 * details and refers to image and text data by id. Both the list and each tool implement
 * ContainsDataId, so a consumer can get every data id they reference; the list builds its set from
 * its tools.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class AvailableToolsListDto(
    public val tools: List<Tool>,
    public val fromTbe: Boolean
) : ContainsDataId {
    /**
     * Computed once when the object is built, from the tools given to the constructor, so it
     * always matches this immutable list.
     */
    override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(tools)

    @Serializable
    public data class Tool(
        @SerialName("id") public val toolId: ToolId,
        public val name: String,
        public val icon: DataIdDto.ImageIdDto?,
        public val vendor: String?,
        public val description: DataIdDto.TextIdDto,
        public val htmlDescription: DataIdDto.TextIdDto?,
        public val launched: LocalDate?,
        public val languages: List<SupportedLanguage>,
        public val latestStableBuild: BuildNumber,
        public val latestStableVersionName: String,
        public val freshnessPeriod: FreshnessPeriod?,
        public val licenseInfo: LicenseInfo?
    ) : ContainsDataId {
        // setOfNotNull drops a null icon or htmlDescription, so the set holds one to three ids and
        // always includes description.
        override val allDataIds: Set<DataIdDto> = setOfNotNull(icon, description, htmlDescription)
    }
}

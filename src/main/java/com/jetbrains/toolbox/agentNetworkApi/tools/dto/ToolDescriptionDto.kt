/*
 * Describes one tool as a serializable snapshot for display: its identity, version and build,
 * launch command, change options, licensing, links and current lifecycle state. ToolId,
 * BuildNumber and the release date each use a dedicated serializer, and the date is written as
 * ISO-8601 text. The state is a sealed hierarchy, so the encoded form records which variant it
 * holds and decoding restores that same variant. The object also reports the data ids it
 * references, gathered from its icon, child tools and change options when it is built.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Contains all details about tool in a given state to display.
 */
@Serializable
data class ToolDescriptionDto(
    @Serializable(with = ToolIdSerializer::class) val toolId: ToolId,
    val toolName: String,
    val versionName: String,
    @Serializable(with = BuildNumberSerializer::class)val buildNumber: BuildNumber,
    val productCode: String? = null,
    val state: StateDto,
    val executable: String?,
    val arguments: List<String>?,
    val changeOptions: ChangeOptionsDescriptionDto,
    val icon: DataIdDto.ImageIdDto?,
    val enterprise: EnterpriseDto?,
    val reSharper: ReSharperDto?,
    val childTools: List<ChildToolDto>?,
    val whatsNewAvailable: Boolean,
    val otherVersionsAreAvailable: Boolean,
    val additionalLinks: List<ProductOverviewAdditionalLink>,
    @Serializable(with = LocalDateTimeIso8601Serializer::class)val releaseDate: LocalDateTime?,
    val licenseInfo: LicenseInfo?,
    val vendor: String?,
    val isUnmanaged: Boolean?,
    val supportsUpdateAndUninstall: Boolean = true
) : ContainsDataId {

    @Serializable
    sealed interface StateDto {
        /**
         * Every variant supplies these three values, so callers can read the title and the
         * installed and cancelable flags without matching on the variant.
         */
        val title: LocalizableStringDto
        val isInstalled: Boolean
        val isCancelable: Boolean

        @Serializable
        data class Idle(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
        ) : StateDto

        @Serializable
        data class Refreshing(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
        ) : StateDto

        /**
         * Besides the common values, this state carries the restart support state and the version
         * name that the pending update moves to.
         */
        @Serializable
        data class UpdatePending(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val reason: UninstallResultDto,
            val restartState: ChannelState.SupportRestart.State,
            val updateVersionName: String,
        ) : StateDto

        /**
         * The configurator label and the progress id are both nullable, so an update may be
         * reported without either of them.
         */
        @Serializable
        data class Updating(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val isLaunchable: Boolean,
            val configurator: LocalizableStringDto?,
            val progressState: NetworkProgressId?
        ) : StateDto

        /**
         * Beyond the common values, this state holds only the restart support state.
         */
        @Serializable
        data class ConfigurationPending(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val restartState: ChannelState.SupportRestart.State,
        ) : StateDto

        @Serializable
        data class Uninstalling(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
        ) : StateDto

        /**
         * The reason is optional, so a terminal state may carry no explanatory text.
         */
        @Serializable
        data class Terminal(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val reason: LocalizableStringDto?,
        ) : StateDto
    }

    /**
     * Computed in the initializer from only icon, childTools and changeOptions, so it is rebuilt
     * on every construction, including copy(). Data ids held in any other field are not included.
     */
    override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(icon, childTools, changeOptions)
}

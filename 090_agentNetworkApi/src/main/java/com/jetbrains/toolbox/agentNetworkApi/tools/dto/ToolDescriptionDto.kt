/*
 * Describes one tool for serialization: its identity, version and build, launch command, change
 * options, icon, links and current state. It implements ContainsDataId, so the data ids it
 * references are gathered into allDataIds. The state is a sealed hierarchy, so a decoded value is
 * always one of the listed variants. Every variant carries the shared title and flags, and some
 * add their own fields.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class ToolDescriptionDto(
    val toolId: ApplicationType,
    val toolName: String,
    val versionName: String,
    val buildNumber: BuildNumber,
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
    @Serializable(with = LocalDateTimeIso8601Serializer::class)
    val releaseDate: LocalDateTime?,
    val salesCode: String?,
    val vendor: String?,
) : ContainsDataId {
    override val allDataIds: Set<DataIdDto> =
        collectDataIdsFrom(arrayOf(icon, childTools, changeOptions))

    /**
     * Describes the current state of a tool.
     */
    @Serializable
    sealed interface StateDto {
        // Every variant must supply this title and the two flags below, so code can read them from
        // any StateDto without checking the variant first.
        val title: LocalizableStringDto
        val isInstalled: Boolean
        val isCancelable: Boolean

        /**
         * The tool is in a stable state.
         */
        @Serializable
        data class Idle(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
        ) : StateDto

        /**
         * The tool state is being refreshed.
         */
        @Serializable
        data class Refreshing(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
        ) : StateDto

        // The reason here is required, whereas in Terminal it may be null.
        @Serializable
        data class UpdatePending(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val reason: LocalizableStringDto,
        ) : StateDto

        // The configurator and progressState are nullable, so an Updating state can be reported
        // without a progress id. isLaunchable appears only on this variant.
        @Serializable
        data class Updating(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val isLaunchable: Boolean,
            val configurator: LocalizableStringDto?,
            val progressState: NetworkProgressId?,
        ) : StateDto

        // This variant has no fields beyond the shared three, like Idle, Refreshing and
        // Uninstalling. These variants can be told apart only by their concrete type.
        @Serializable
        data class ConfigurationPending(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean
        ) : StateDto

        // This variant has the same shape as Idle, so only its type marks a removal in progress.
        @Serializable
        data class Uninstalling(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean
        ) : StateDto

        /**
         * A terminal state.
         */
        @Serializable
        data class Terminal(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val reason: LocalizableStringDto?
        ) : StateDto
    }
}

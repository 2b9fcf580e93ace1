/*
 * Describes a serializable list of projects together with the launch methods they can use, and
 * each project refers to launch methods through integers in its own launchMethods list. Projects
 * and installed-tool launch methods report the image ids they hold through allDataIds, and the
 * list merges these into one set.
 */
package com.jetbrains.toolbox.agentNetworkApi.projects.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ProjectListDto(
    val projects: List<Project>,
    val launchMethods: List<LaunchMethod>
) : ContainsDataId {
    @Serializable
    data class Project(
        val id: String,
        val name: String,
        val location: String,
        val paths: List<String>,
        val lightIcon: DataIdDto.ImageIdDto?,
        val darkIcon: DataIdDto.ImageIdDto?,
        val lastModified: Instant,
        val launchMethods: List<Int>
    ) : ContainsDataId {
        /**
         * Null icons are dropped and equal light and dark icons collapse to one entry, so a
         * project with only a dark icon yields a one-element set.
         */
        override val allDataIds: Set<DataIdDto.ImageIdDto> = setOfNotNull(lightIcon, darkIcon)

        object Factory
    }

    /**
     * The two data classes below implement this interface and each supplies launchMethodId.
     */
    @Serializable
    sealed interface LaunchMethod {
        val launchMethodId: String

        object Factory
    }

    /**
     * This class does not implement ContainsDataId, so its instances add no ids to the list's
     * allDataIds.
     */
    @Serializable
    data class AvailableToolLaunchMethod(
        override val launchMethodId: String,
        val toolId: ApplicationType,
        val name: String,
    ) : LaunchMethod


    @Serializable
    data class InstalledToolLaunchMethod(
        override val launchMethodId: String,
        val channelId: RemoteChannelId,
        val toolId: ApplicationType,
        val name: String,
        val icon: DataIdDto.ImageIdDto?
    ) : ContainsDataId, LaunchMethod {
        /**
         * A method whose icon is null reports an empty set.
         */
        override val allDataIds: Set<DataIdDto.ImageIdDto> = setOfNotNull(icon)
    }

    /**
     * Only launch methods that implement ContainsDataId are passed on, so among the classes here
     * just installed-tool methods contribute their icons.
     */
    override val allDataIds: Set<DataIdDto> =
        collectDataIdsFrom(projects, launchMethods.filterIsInstance<ContainsDataId>())

    object Factory
}

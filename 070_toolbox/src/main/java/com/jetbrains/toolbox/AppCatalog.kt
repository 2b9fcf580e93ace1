/*
 * AppCatalog holds the application, channel and project lists, answers first-match lookups over
 * them, and builds a SettingsBundle snapshot. buildSnapshot splits applications by
 * currentItem.isInstalling and item text, then filters and orders channels against those groups.
 * Every group is turned into state through buildState with the same TaskRunner.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelEntry2
import com.jetbrains.toolbox.model.ChannelInfo3
import com.jetbrains.toolbox.model.ProductFeedState
import com.jetbrains.toolbox.model.ProjectEntry

class AppCatalog(
    val applications: List<ProductFeedState>,
    val channels: List<ChannelEntry2>,
    val projects: List<ProjectEntry>
) {
    /**
     * Calls buildLaunchInfo on every entry each time, counting the non-null results; paused
     * entries are included.
     */
    fun countInstalled(): Int = applications.count { it.buildLaunchInfo() != null }

    val appNames: List<InstalledItem>
        get() = applications.map { it.currentItem }

    fun findChannel(applicationType: String): ChannelEntry2? =
        channels.find { it.applicationType == applicationType }

    /**
     * Matches identifier against applicationType and productCode against channelId, returning the
     * first entry where both match, or null.
     */
    fun findApplication(applicationType: String, channelId: String): ProductFeedState? =
        applications.find { it.identifier == applicationType && it.productCode == channelId }

    fun findProject(projectKey: String): ProjectEntry? =
        projects.find { it.key == projectKey }

    fun buildSnapshot(pending: TaskRunner): SettingsBundle {
        val visibleApps = applications.filter { !it.paused }
        // Types of unpaused applications; a channel whose type is absent here is sorted into the
        // first channel group below.
        val visibleAppTypes = visibleApps.map { it.identifier }.toSet()

        // Despite the names, pausedApplications holds entries not currently installing, and
        // installed holds those whose currentItem.isInstalling is true.
        val (pausedApplications, installed) = applications.partition { !it.currentItem.isInstalling }
        val (compatible, notInstalled) = pausedApplications.partition { it.currentItem.item.text().isNotEmpty() }

        val compatibleAppTypes = notInstalled.map { it.identifier }.toSet()
        // Channels sharing a type with any empty-text entry are dropped. For example, with
        // unpaused types {A}, a channel of type B lands in attached and one of type A in
        // disconnected, so B comes first in the concatenated list.
        val (attached, disconnected) = channels
            .filter { !compatibleAppTypes.contains(it.applicationType) }
            .partition { it.applicationType !in visibleAppTypes }

        return SettingsBundle(
            channelInfo = ChannelInfo3(
                installedTotal = countInstalled(),
                pendingTask = ItemConverter.toDetailItem(pending.currentTask)
            ),
            applications = compatible.map { it.buildState(pending) },
            pendingInstallation = notInstalled.map { it.buildState(pending) },
            notInstalledApplications = installed.map { it.buildState(pending) },
            remoteDevelopmentEnvironments = (attached + disconnected).map { it.buildState(pending) },
            projectEntries = projects
        )
    }
}

/*
 * Builds the entries offered for opening a project with a tool, turning local or remote feed
 * items, installed tool instances and available builds into OpenItem or NewOpenItem values. Each
 * entry gets a string id made from a prefix or application type plus a channel id or hash, a
 * display name, an icon and the project's last-modified time. Icons from feed items are converted
 * through the ImageManager.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.NewOpenItem
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import kotlinx.datetime.Instant

@Suppress("EXPERIMENTAL_FEATURE_WARNING")
class OpenItemManager(
    private val imageManager: ImageManager
) {
    /**
     * T is unbounded, so the branch is chosen at runtime: a LocalFeedItem keeps customName, a
     * RemoteFeedItem ignores it, and any other type goes to errorResult instead of producing an
     * item.
     */
    fun <T> getOpenItem(feedItem: T, customName: String?, projectLastModified: Instant): OpenItem {
        return when (feedItem) {
            is LocalFeedItem -> fromFeedItem(feedItem, customName, projectLastModified)
            is RemoteFeedItem -> fromFeedItem(feedItem, projectLastModified)
            else -> {
                errorResult("Wrong argument in IntellijProjectSource::findProject")
            }
        }
    }

    /**
     * The installed-- prefix keeps these ids apart from available-- ids. The cast throws
     * ClassCastException unless the instance's tool is an EphemeralTool.
     */
    fun getOpenItem(channelId: String, toolInstance: ToolInstance, projectLastModified: Instant): NewOpenItem.Installed {
        return NewOpenItem.Installed(
            "installed--$channelId",
            toolInstance.tool.toolId,
            toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool),
            toolInstance.tool.icon,
            projectLastModified,
            channelId)
    }

    /**
     * The id holds only the application type, so every build of one type gets the same id.
     */
    fun getOpenItem(toolBuild: ToolBuild, projectLastModified: Instant): NewOpenItem.Available {
        return NewOpenItem.Available(
            "available--${toolBuild.tool.applicationType}",
            toolBuild.tool.applicationType,
            "${toolBuild.tool.name} ${toolBuild.version.name}",
            toolBuild.version.icon,
            projectLastModified,
            toolBuild.version.name,
            toolBuild.build.id)
    }

    /**
     * A null customName falls back to the feed item's full name and version, and the icon is
     * converted only when present.
     */
    private fun fromFeedItem(baseItem: LocalFeedItem, customName: String?, projectLastModified: Instant): OpenItem {
        return OpenItem(
            "${baseItem.feedItem.applicationType}--${baseItem.channel.channelId}",
            baseItem.applicationType,
            baseItem.channelId,
            true,
            baseItem.isDetected,
            customName ?: baseItem.feedItem.getPresentableFullNameAndVersion(),
            baseItem.feedItem.icon?.let { imageManager.convert(it) },
            baseItem.build,
            projectLastModified,
            false)
    }

    /**
     * Remote items have no channel, so the id uses the item's hashCode and the channel id is null.
     */
    private fun fromFeedItem(baseItem: RemoteFeedItem, projectLastModified: Instant): OpenItem {
        return OpenItem(
            "${baseItem.applicationType}--${baseItem.hashCode()}",
            baseItem.applicationType,
            null,
            false,
            false,
            baseItem.getPresentableFullNameAndVersion(),
            baseItem.icon?.let { imageManager.convert(it) },
            baseItem.build,
            projectLastModified,
            true)
    }
}

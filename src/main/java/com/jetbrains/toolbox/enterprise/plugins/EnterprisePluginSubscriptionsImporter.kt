/*
 * Works as a low-priority tool installer that carries the enterprise plugin-subscriptions file
 * forward when an IntelliJ-based IDE is updated. install checks its guards first: an enterprise
 * config must be loaded, the new tool must have the IntelliJ extension, the channel must not
 * override config directories, and the channel's current tool must already be installed. It then
 * hands off to the copy helper. The helper never overwrites an existing file and logs problems
 * instead of throwing. install always returns the tool it received.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.io.IOException
import okio.FileSystem
import org.tinylog.kotlin.Logger

class EnterprisePluginSubscriptionsImporter(
    private val fileSystem: FileSystem,
    private val enterprisePluginSubscriptionsPathResolver: EnterprisePluginSubscriptionsPathResolver,
    private val enterpriseConfigManager: EnterpriseConfigManager
) : ToolInstaller {

    override val priority: ToolInstaller.Priority
        get() = ToolInstaller.Priority.LOW

    override suspend fun install(
        installedTool: InstalledTool,
        channelState: ChannelState.Installing
    ): InstalledTool {
        enterpriseConfigManager.config.value ?: return installedTool
        installedTool.intellijExtension ?: return installedTool
        // When the channel overrides its config directories, no subscriptions file is carried
        // over.
        if (channelState.channel.intellij?.configDirectoriesOverride != null) return installedTool
        // The state's tool is the previous installation, and only an installed one has a file to
        // copy. On a first install this returns here.
        val oldTool = (channelState.tool as? InstalledTool) ?: return installedTool
        copyTbePluginSubscriptionsFile(oldTool, installedTool, channelState.channel)
        return installedTool
    }

    /**
     * Copy the plugin-subscriptions file from the previous IDE installation for the newly
     * installed IDE version.
     */
    private suspend fun copyTbePluginSubscriptionsFile(oldTool: InstalledTool, newTool: InstalledTool, channel: Channel) {
        // Pairing the same channel with the old tool makes the resolver yield the previous
        // version's path.
        val oldToolInstance = ToolInstance(channel, oldTool)
        val oldTbe = enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(oldToolInstance)
        try {
            // A missing old file means there is nothing to copy, so it is only logged as a
            // warning.
            if (oldTbe == null || !fileSystem.exists(oldTbe)) {
                Logger.warn("Unable to get tbe file path for previous version of tool $oldToolInstance")
                return
            }
        } catch (e: IOException) {
            Logger.error(e, "Unexpected IO error occurred while peeking $oldTbe file")
            return
        }
        val tbe = enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(ToolInstance(channel, newTool))
        if (tbe == null) {
            Logger.warn("Unable to get tbe file path for new version of tool $oldToolInstance")
            return
        }

        // When both versions resolve to the same path, the new version already reads that file,
        // and copying would copy it onto itself.
        if (oldTbe == tbe) {
            Logger.debug("tbe-plugin-subscriptions.json path has not changed for the tool '${channel.installationDirectory}': $oldTbe")
            return
        }

        try {
            // A file already present at the new location is kept as is.
            if (fileSystem.exists(tbe)) {
                Logger.info(
                    "Tool '${channel.installationDirectory}' will use existing '$tbe', " +
                            "no tbe-plugin-subscriptions.json will be copied from the previous version"
                )
                return
            }

            // Parent directories are created first so the copy has a directory to write into. The
            // non-null assertion relies on the resolved path having a parent.
            fileSystem.createDirectories(tbe.parent!!)
            fileSystem.copy(oldTbe, tbe)
            Logger.info("Copied '$oldTbe' to '$tbe' for tool '${channel.installationDirectory}'")
        } catch (t: IOException) {
            Logger.error("Unable to copy '$oldTbe' to '$tbe'. ${t::class.simpleName}: ${t.message}")
        }
    }
}

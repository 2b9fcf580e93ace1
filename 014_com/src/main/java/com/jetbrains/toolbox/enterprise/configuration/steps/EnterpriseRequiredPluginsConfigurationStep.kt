/*
 * Installs the enterprise-required plugins into a tool instance and records the required plugin
 * list on it. If nothing is auto-installed, the instance is marked as having no required plugins.
 * If nothing was downloaded, only the list is recorded. Otherwise the manager installs the
 * downloaded batches. On failure, the downloaded files are deleted and the unchanged instance is
 * kept.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import org.tinylog.kotlin.Logger

internal class EnterpriseRequiredPluginsConfigurationStep(
    private val fileSystem: FileSystem,
    private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    private val enabledPlugins: EnabledPluginOptionsV2,
    private val downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>

) : EnterpriseToolConfigurationStep {
    override val displayName: LocalizableString = trl("Installing plugins…")

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        // With no auto-installed plugins configured, any downloaded plugins are ignored.
        if (enabledPlugins.autoInstalled.isEmpty()) {
            return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance)
        }

        // Skips installation but still records the required list, so the instance reflects the
        // policy.
        if (downloadedPlugins.isEmpty()) {
            return EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseRequiredPlugins(toolInstance, enabledPlugins.autoInstalled)
        }

        val versionedToolName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)

        Logger.info("Installing TBE required plugins for $versionedToolName")
        val updateToolInstance = try {
            enterpriseRequiredPluginsManager.installPlugins(
                toolInstance,
                downloadedPlugins,
                enabledPlugins
            )
        } catch (e: Exception) {
            // Every downloaded path is cleaned up before any cancellation is rethrown, so files
            // are removed even on cancellation. A failed delete is only logged, so the remaining
            // paths are still tried.
            downloadedPlugins.forEach { plugin ->
                plugin.downloadResult.path?.let {
                    try {
                        fileSystem.deleteRecursively(it)
                    } catch (e: IOException) {
                        Logger.warn(e, "Unable to remove downloaded plugin at $it")
                    }
                }
            }
            // If the failure came from cancellation, this throws CancellationException instead of
            // treating it as an install failure.
            coroutineContext.ensureActive()
            Logger.warn(e, "Failed to install TBE required plugins for $versionedToolName")
            // The required list is still recorded on top of the original instance after a failed
            // install.
            toolInstance
        }
        return EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseRequiredPlugins(updateToolInstance, enabledPlugins.autoInstalled)
    }
}

/*
 * Asks a running IntelliJ-based tool instance over local HTTP which plugins it has loaded, and
 * returns them as a map from plugin id to version. The running-status check comes first, then the
 * address provider reads an address from the instance's default vmoptions, and the connector sends
 * the request and decodes the JSON into the nested data classes. A stopped tool, a missing
 * address, no connection, a non-200 status or a missing body each yield LoadedPlugins.Unknown.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.serialization.Serializable
import org.tinylog.kotlin.Logger

class EnterpriseIntelliJToolLoadedPluginsClient(
    private val intellijAddressParser: IntelliJLocalAddressInfoProvider,
    private val httpUtilsConnector: HttpUtilsConnector,
    private val toolRunningStatusChecker: ToolRunningStatusChecker
) {
    suspend fun getLoadedPlugins(toolInstance: ToolInstance): LoadedPlugins {
        Logger.info { "Fetching loaded plugins for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}." }
        if (!toolRunningStatusChecker.isRunning(toolInstance)) {
            Logger.info { "Cannot fetch loaded plugins because ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is not running." }
            return LoadedPlugins.Unknown
        }

        val address = intellijAddressParser.fromDefaultVmoptions(toolInstance) ?: return LoadedPlugins.Unknown
        // A null response means no connection was made, so control falls through to the log below.
        httpUtilsConnector.connect("tbe-loaded-plugins", "", address)?.let { response ->
            if (response.code != 200 || response.body == null) {
                // Closes any body before returning, so the connection's resources are released.
                response.body?.close()
                Logger.warn("IDE ${toolInstance.channel.installationDirectory} has returned an invalid response. Response code=${response.code}")
                return LoadedPlugins.Unknown
            }

            // use closes the source once the string has been read, even if reading throws.
            response.body?.source()?.use { httpUtilsConnector.readResponseString(it) }?.let {
                val data = httpUtilsConnector.json.decodeFromString(LoadedPluginsData.serializer(), it)

                // If an id appears twice, associate keeps the later entry, so versions 1 then 2
                // for the same id give version 2.
                return LoadedPlugins.Known(data.loadedPlugins.associate { it.pluginId to it.pluginVersion })
            } ?: return LoadedPlugins.Unknown
        }

        Logger.info { "Cannot connect to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}." }
        return LoadedPlugins.Unknown
    }

    @Serializable
    data class LoadedPluginsData(val loadedPlugins: List<LoadedPlugin>)

    @Serializable
    data class LoadedPlugin(val pluginId: PluginId, val pluginVersion: BuildNumber)

}

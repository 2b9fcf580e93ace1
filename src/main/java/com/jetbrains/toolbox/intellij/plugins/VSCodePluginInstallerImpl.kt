/*
 * Installs a VS Code extension through the tool's command-line interface, using the downloaded
 * file when there is one and the extension ID otherwise.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

class VSCodePluginInstallerImpl(
    private val vsCodeCliRunner: VSCodeCliRunner,
) : ToolPluginInstaller {
    override suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginId: PluginId,
        downloadedPluginPath: Path?,
    ): InstallSuccess? {
        val tool = toolInstance.tool
        if (!WellKnownApplications.isVSCodeType(tool.toolId)) {
            return null
        }
        // A null path is the marketplace case from the downloader, so the CLI installs by ID.
        val pathOrId = downloadedPluginPath?.toString() ?: pluginId.id
        val success = vsCodeCliRunner.runVSCodeCLICommand(
            toolInstance = toolInstance,
            command = VSCodeCommand.installExtension(
                extensionId = pluginId,
                pathOrId = pathOrId,
            ),
        )
        // A CLI failure gives null, the same as an unsupported tool.
        return if (success) InstallSuccess(
            pathToPlugin = downloadedPluginPath,
        ) else null
    }
}

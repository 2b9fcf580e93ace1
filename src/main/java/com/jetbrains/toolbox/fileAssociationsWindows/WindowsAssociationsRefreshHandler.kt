/*
 * On each tool refresh, looks up the ProgId stored on the tool's channel and asks
 * windowsAssociations to make sure the app and its file associations are registered, according to
 * the user's createFileAssociations setting. Without a ProgId it only logs a warning. The tool
 * instance is returned unchanged in either case. The ProgId is normally present because
 * WindowsProgIdGenerator adds one during configuration.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class WindowsAssociationsRefreshHandler(
    private val windowsAssociations: WindowsAssociations,
    private val settings: StateFlow<SelfSettings>,
) : OsIntegration, ToolRefreshHandler {

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val windowsProgIdChannelExtension = toolInstance.channel.getWindowsProgIdChannelExtension()
        val progId = windowsProgIdChannelExtension?.value
        val command = toolInstance.launchCommand

        // progId is null when the channel carries no WindowsProgIdChannelExtension.
        if (progId == null) {
            Logger.warn(
                "Can't find windowsProgIdChannelExtension, it should be already generated, skipping file associations ensuring"
            )
        } else {
            // settings.value is read at refresh time, so the current setting decides. Tools
            // without fileAssociationsSupport pass hasAssociations false and null extensions and
            // args. The two trailing lambdas passed are a no-op and one that always returns false.
            windowsAssociations.ensureAppAndAssociationsRegistered(
                settings.value.tools.createFileAssociations,
                progId,
                command,
                toolInstance.channel.installationDirectory,
                hasAssociations = toolInstance.tool.fileAssociationsSupport != null,
                associatedExtensions = toolInstance.tool.fileAssociationsSupport?.extensionsWithoutDot,
                customArgs = toolInstance.tool.fileAssociationsSupport?.nonStandardArgsForFileOpening,
                name = toolInstance.channel.displayNameWithVersion(toolInstance.tool),
                {},
            ) { false }
        }
        // Only the registry is affected, so the same instance is returned.
        return toolInstance
    }
}

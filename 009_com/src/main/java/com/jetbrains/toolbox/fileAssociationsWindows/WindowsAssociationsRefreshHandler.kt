/*
 * Runs after a tool refresh and makes sure the tool channel's Windows app registration and file
 * associations are in place again. It is keyed by the prog id that WindowsProgIdGenerator stores
 * on the channel during install or update. The current createFileAssociations setting is read from
 * the StateFlow at call time, so a changed preference takes effect on the next refresh. The tool
 * instance is returned unchanged on every path.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Make sure that the associations are consistent after the refresh
 */
class WindowsAssociationsRefreshHandler(
    private val windowsAssociations: WindowsAssociations,
    private val settings: StateFlow<SelfSettings>,
    private val fileSystem: FileSystem
) : ToolRefreshHandler {
    override suspend fun onRefresh(toolInstance: ToolInstance) : ToolInstance {
        // Without the prog id extension there is no key to register under, so nothing is touched
        // and the instance passes straight through.
        val progId = toolInstance.channel.getWindowsProgIdChannelExtension()?.value
        if (progId == null) {
            Logger.warn("Can't find windowsProgIdChannelExtension, it should be already generated, skipping file associations ensuring")
            return toolInstance
        }

        // A null fileAssociationsSupport marks the tool as unsupported and makes both the
        // extensions and the opening args null. A missing launch command becomes an empty string.
        // The install directory is canonicalized before use.
        WindowsFileAssociationsUpdater.ensureAppAndAssociationsRegistered(
            windowsAssociations = windowsAssociations,
            shouldRegisterAssociations = settings.value.tools.createFileAssociations,
            progId = progId,
            launchCommand = toolInstance.tool.launchCommand?.toString() ?: "",
            installDir = fileSystem.canonicalize(toolInstance.channel.installationDirectory).toString(),
            toolSupportsFileAssociations = toolInstance.tool.fileAssociationsSupport != null,
            extensions = toolInstance.tool.fileAssociationsSupport?.extensionsWithoutDot,
            nonStandardArgsForFileOpening = toolInstance.tool.fileAssociationsSupport?.nonStandardArgsForFileOpening,
            displayName = displayNameWithVersion(toolInstance.channel, toolInstance.tool),
            registrationFailuresHandler = {
                // failures are ignored here
            },
        ) {
            // do not ask the user for the associations during the refresh
            false
        }

        // Only the side effects of the updater matter here; the instance itself is not modified.
        return toolInstance
    }

}

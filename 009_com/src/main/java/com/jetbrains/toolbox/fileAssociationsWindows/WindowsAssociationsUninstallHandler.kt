/*
 * Removes a tool's Windows app registration and its extension handlers when the tool is
 * uninstalled. The work is keyed by the prog id stored on the channel. Tools with no file
 * association support report NotSupported. A missing prog id and any deregistration outcome both
 * report Success, because failures go to a handler that drops them.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.tinylog.kotlin.Logger

class WindowsAssociationsUninstallHandler(
    private val windowsAssociations: WindowsAssociations
) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        // This is checked before the prog id, so a tool declaring no associations reports
        // NotSupported even when a prog id exists.
        val fileAssociationsSupport = toolInstance.tool.fileAssociationsSupport
            ?: return UninstallResult.NotSupported

        val progId = toolInstance.channel.getWindowsProgIdChannelExtension()?.value
        if (progId == null)
        {
            Logger.warn("Can't find windowsProgIdChannelExtension, it should be already generated, skipping file associations deregistering")
            // A missing prog id still counts as success, so it never blocks the rest of the
            // uninstall.
            return UninstallResult.Success
        }

        // The extensions come from the fileAssociationsSupport checked above, so they are never
        // null here.
        WindowsFileAssociationsUpdater.deregisterAppAndAssociations(
            windowsAssociations = windowsAssociations,
            progId = progId,
            installDir = toolInstance.channel.installationDirectory.toString(),
            extensions = fileAssociationsSupport.extensionsWithoutDot,
            deregistrationFailuresHandler = {
                // failures are ignored here
            }
        )
        return UninstallResult.Success
    }
}

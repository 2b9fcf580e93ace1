/*
 * On uninstall, removes the app's registry entries and extension handlers for tools that declare
 * file association support. Tools without support return NotSupported before anything is touched.
 * A missing ProgId only logs a warning and still reports Success, so uninstall is never blocked by
 * this handler.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.tinylog.kotlin.Logger

class WindowsAssociationsUninstallHandler(private val windowsAssociations: WindowsAssociations) : ToolUninstallHandler {

    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        val fileAssociationsSupport = toolInstance.tool.fileAssociationsSupport

        if (fileAssociationsSupport == null) {
            return UninstallResult.NotSupported
        }

        val windowsProgIdChannelExtension = toolInstance.channel.getWindowsProgIdChannelExtension()
        val progId = windowsProgIdChannelExtension?.value

        if (progId == null) {
            Logger.warn(
                "Can't find windowsProgIdChannelExtension, it should be already generated, " +
                        "skipping file associations deregistering"
            )
        } else {
            // Passes the channel's installation directory and the declared extensions, with a
            // no-op trailing callback.
            windowsAssociations.deregisterAppAndAssociations(
                progId,
                toolInstance.channel.installationDirectory,
                fileAssociationsSupport.extensionsWithoutDot,
            ) {}
        }

        return UninstallResult.Success
    }
}

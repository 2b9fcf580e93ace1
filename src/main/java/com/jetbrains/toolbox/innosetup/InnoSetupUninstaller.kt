/*
 * Removes an Inno Setup tool by silently running unins000.exe from its installation directory, and
 * reports the outcome as a result value rather than by throwing. supports picks only tools
 * carrying InnoSetupToolExtension.
 */
package com.jetbrains.toolbox.innosetup

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.logs.createInstallerLogPath
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.InstalledTool
import okio.FileSystem
import okio.Path

/**
 * [ExternalUninstaller] for apps installed via Inno Setup.
 *
 * Invokes `unins000.exe` in the installation directory with silent flags.
 * Returns [UninstallResult.UninstallerUnavailable] if the uninstaller is missing.
 */
internal class InnoSetupUninstaller(
    private val processRunner: ProcessRunner,
    private val fileSystem: FileSystem,
    private val baseLogDir: Path
) : ExternalUninstaller {

    override suspend fun uninstall(installationDirectory: Path): UninstallResult {
        // Only this fixed file name is looked for; no other uninstaller name is tried.
        val uninstallerPath = installationDirectory.resolve("unins000.exe")
        if (!fileSystem.exists(uninstallerPath)) {
            return UninstallResult.UninstallerUnavailable
        }

        // The '-uninstall' suffix keeps this log apart from the install log, for example directory
        // 'App' gives the name 'App-uninstall'.
        val logFile = createInstallerLogPath(fileSystem, baseLogDir, installationDirectory.name + "-uninstall")

        return try {
            processRunner.runProcessCancellable(
                path = uninstallerPath.toNioPath(),
                arguments = listOf(
                    "/VERYSILENT",
                    "/SUPPRESSMSGBOXES",
                    "/NORESTART",
                    "/LOG=$logFile"
                )
            )
            UninstallResult.Success
        } catch (e: Exception) {
            // Any Exception from the process run becomes a failure result, and a null message is
            // reported as 'Unknown error'.
            UninstallResult.UninstallerProcessFailure(e.message ?: "Unknown error")
        }
    }

    override fun supports(installedTool: InstalledTool) =
        installedTool.extensions.any { it is InnoSetupToolExtension }
}

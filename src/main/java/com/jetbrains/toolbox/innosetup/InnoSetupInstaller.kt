/*
 * Runs an Inno Setup installer as a cancellable child process that installs silently into a given
 * directory, and claims only builds whose package type is Inno Setup; install builds a log path
 * from the installer's file name, then passes the fixed flags from installerArguments.
 */
package com.jetbrains.toolbox.innosetup

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.logs.createInstallerLogPath
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.tools.model.ExternalInstaller
import com.jetbrains.toolbox.tools.model.ToolBuild
import okio.FileSystem
import okio.Path

/**
 * [ExternalInstaller] for Inno Setup installers.
 *
 * Runs the installer silently into the destination directory, logging under [baseLogDir].
 */
internal class InnoSetupInstaller(
    private val processRunner: ProcessRunner,
    private val fileSystem: FileSystem,
    private val baseLogDir: Path
) : ExternalInstaller {

    override val supportsInPlaceUpdate: Boolean = true

    override suspend fun install(location: Path, destination: Path) {
        // The log is named after the installer file, which keeps logs from different installers
        // apart under baseLogDir.
        val logFile = createInstallerLogPath(fileSystem, baseLogDir, location.name)
        processRunner.runProcessCancellable(
            path = location.toNioPath(),
            arguments = installerArguments(destination, logFile)
        )
    }

    override fun supports(toolBuild: ToolBuild) = toolBuild.build.type == ApplicationPackageType.InnoSetup

    companion object {
        /**
         * Paths are inserted in their string form without quoting; the flags give a silent run
         * with no message boxes and no reboot.
         */
        internal fun installerArguments(destination: Path, logFile: Path): List<String> = listOf(
            "/VERYSILENT",
            "/SUPPRESSMSGBOXES",
            "/NORESTART",
            "/DIR=${destination}",
            "/LOG=${logFile}"
        )
    }
}

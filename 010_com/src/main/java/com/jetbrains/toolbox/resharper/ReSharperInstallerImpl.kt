package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.resharper.hive.HiveManager
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.kotlin.Logger

class ReSharperInstallerImpl(
    private val hiveManager: HiveManager,
    private val activeBuildStorage: ActiveBuildStorage,
    private val processLauncher: ProcessLauncher
) : ReSharperInstaller {

    /**
     * Gives each run its own log file name, precise to the second.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    override suspend fun install(reSharperTool: ReSharperTool) {
        val activeBuild = activeBuildStorage.getActiveBuild(reSharperTool.extension)

        val installerArguments: List<String>
        // An empty build counts as no build, because uninstall stores BuildNumber("") as its
        // deactivated marker.
        if (activeBuild == null || activeBuild.toString().isEmpty()) {
            Logger.info("ReSharperInstaller: no activated builds in this channel, calling installer for the first time")
            installerArguments = reSharperTool.installerArgs.firstInstallArgs
        } else {
            Logger.info("ReSharperInstaller: current activated build is $activeBuild")
            Logger.info("ReSharperInstaller: requested to activate build ${reSharperTool.build}")
            // Returning here skips both the storage write and the launch.
            if (activeBuild == reSharperTool.build) {
                Logger.info("ReSharperInstaller: requested to activate the same build as already activated, no actions taken")
                return
            }
            installerArguments = reSharperTool.installerArgs.subsequentInstallArgs
        }
        activeBuildStorage.setActiveBuild(reSharperTool.extension, reSharperTool.build)
        launchInstaller(reSharperTool, installerArguments)
    }

    override suspend fun uninstall(reSharperTool: ReSharperTool) {
        // Mapping null to an empty build lets one emptiness check cover both the never-stored and
        // the cleared case.
        val activeBuild = activeBuildStorage.getActiveBuild(reSharperTool.extension) ?: BuildNumber("")
        if (activeBuild.toString().isEmpty()) {
            Logger.info("ReSharperInstaller: no ReSharper versions registered in the system before, no actions taken")
            return
        }

        Logger.info("ReSharperInstaller: current activated build is $activeBuild")
        Logger.info("ReSharperInstaller: requested to deactivate build ${reSharperTool.build}")

        // Only the build that is currently active can be deactivated; any other request leaves
        // storage untouched.
        if (activeBuild != reSharperTool.build) {
            Logger.info("ReSharperInstaller: requested to deactivate a different build, no actions taken")
            return
        }

        // Clearing to the empty marker makes the next install use firstInstallArgs.
        activeBuildStorage.setActiveBuild(reSharperTool.extension, BuildNumber(""))
        val uninstallArgs = reSharperTool.installerArgs.uninstallArgs
        launchInstaller(reSharperTool, uninstallArgs)
    }

    private suspend fun launchInstaller(reSharperTool: ReSharperTool, arguments: List<String>) {
        val hive = hiveManager.getOrUpdateHive(reSharperTool)

        // The log file argument is appended after substitution, so any `%HIVE%` in the log path is
        // left as is.
        val argumentsWithLogging = prepareProcessArgs(arguments, hive) +
                "/LogFile=${logsDirectory.resolve("ReSharperInstaller-${formatter.format(LocalDateTime.now())}.txt")}"

        try {
            processLauncher.launch(
                toolParameters = ToolParameters(workingDirectory = reSharperTool.installerDirectory),
                processParameters = ProcessParameters(argumentsWithLogging, true)
            )
        } catch (t: Throwable) {
            // Storage was already updated before the launch, so a failed launch still leaves the
            // new active state recorded.
            Logger.warn(t, "Unable to run R# installer")
        }
    }

    override suspend fun getWizardArguments(reSharperTool: ReSharperTool): List<String> {
        val hive = hiveManager.getOrUpdateHive(reSharperTool)

        // Uses the same substitution as a launch, but adds no log file and starts no process.
        return prepareProcessArgs(reSharperTool.installerArgs.wizardArgs, hive)
    }

    /** Substitutes the hive name for every `%HIVE%` placeholder in the given arguments. */
    internal fun prepareProcessArgs(userProvidedArgs: List<String>, hive: String): List<String> {
        // For example, "/Hive=%HIVE%" with hive "X" becomes "/Hive=X"; arguments without the
        // placeholder pass through unchanged.
        return userProvidedArgs.map { arg ->
            arg.replace("%HIVE%", hive)
        }
    }
}

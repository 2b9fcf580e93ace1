/*
 * Picks the installer arguments for a tool's extension by comparing the requested build with the
 * build recorded in ActiveBuildStorage, records the new build, and then runs the installer. Each
 * argument list, whether launched or returned for the wizard, first has the hive name from
 * HiveManager put in place of %HIVE%. Launches also get a timestamped log file argument and are
 * run with wait = true.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.resharper.hive.HiveManager
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import org.tinylog.kotlin.Logger.info
import org.tinylog.kotlin.Logger.warn
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal class ReSharperInstallerImpl<E>(
  private val hiveManager: HiveManager<E>,
  private val activeBuildStorage: ActiveBuildStorage<E>,
  private val processLauncher: ProcessLauncher
) : ReSharperInstaller<E> {

  /**
   * Timestamp to the second for installer log file names, so launches in different seconds write
   * separate logs.
   */
  private val formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

  /**
   * Installs R# via silent installer for the first time if there are no active versions,
   * otherwise updates existing R# version.
   */
  override suspend fun install(reSharperTool: ReSharperTool<out E>) {
    val activeBuild = activeBuildStorage.getActiveBuild(reSharperTool.extension)

    // A null or empty stored build selects the first-install arguments. A build equal to the
    // requested one returns early, with no launch and no change to storage.
    val installArgs = when {
      activeBuild == null || activeBuild.value.isEmpty() -> {
        info("ReSharperInstaller: no activated builds in this channel, calling installer for the first time")
        reSharperTool.installerArgs.firstInstallArgs
      }
      else -> {
        info("ReSharperInstaller: current activated build is ${activeBuild ?: "null"}")
        info("ReSharperInstaller: requested to activate build ${reSharperTool.build}")

        if (activeBuild == reSharperTool.build) {
          info("ReSharperInstaller: requested to activate the same build as already activated, no actions taken")
          return
        }

        reSharperTool.installerArgs.subsequentInstallArgs
      }
    }

    // The new build is stored before the installer runs, and launch failures are only logged, so
    // the stored build stays set even if the installer did not run.
    activeBuildStorage.setActiveBuild(reSharperTool.extension, reSharperTool.build)
    launchInstaller(reSharperTool, installArgs)
  }

  /**
   * Uninstalls R# via the R# installer, if the build number is a full match.
   */
  override suspend fun uninstall(reSharperTool: ReSharperTool<out E>) {
    val activeBuild = activeBuildStorage.getActiveBuild(reSharperTool.extension) ?: BuildNumber("")

    if (activeBuild.value.isEmpty()) {
      info("ReSharperInstaller: no ReSharper versions registered in the system before, no actions taken")
      return
    }

    info("ReSharperInstaller: current activated build is $activeBuild")
    info("ReSharperInstaller: requested to deactivate build ${reSharperTool.build}")

    // Only an exact match with the stored build leads to an uninstall. The stored build is cleared
    // to an empty value before the uninstaller runs.
    if (activeBuild != reSharperTool.build) {
      info("ReSharperInstaller: requested to deactivate a different build, no actions taken")
      return
    }

    activeBuildStorage.setActiveBuild(reSharperTool.extension, BuildNumber(""))

    val uninstallArgs = reSharperTool.installerArgs.uninstallArgs
    launchInstaller(reSharperTool, uninstallArgs)
  }

  private suspend fun launchInstaller(reSharperTool: ReSharperTool<out E>, arguments: List<String>) {
    val hive = hiveManager.getOrUpdateHive(reSharperTool)
    val argumentsWithLogging = prepareProcessArgs(arguments, hive) +
      "/LogFile=${logsDirectory / "ReSharperInstaller-${formatter.format(LocalDateTime.now())}.txt"}"

    // Runs from the tool's installer directory. Any Throwable from processLauncher is logged as a
    // warning and not rethrown, so callers of install and uninstall do not see launch failures.
    try {
      processLauncher.launch(
        ToolParameters(installationDirectory = reSharperTool.installerDirectory),
        ProcessParameters(argumentsWithLogging, wait = true)
      )
    } catch (t: Throwable) {
      warn(t, "Unable to run R# installer")
    }
  }

  /**
   * Returns the wizard arguments with the hive filled in, but launches nothing and leaves the
   * stored build unchanged.
   */
  override suspend fun getWizardArguments(reSharperTool: ReSharperTool<out E>): List<String> {
    val hive = hiveManager.getOrUpdateHive(reSharperTool)
    return prepareProcessArgs(reSharperTool.installerArgs.wizardArgs, hive)
  }

  // Substitutes the hive name for every %HIVE% placeholder in the arguments.
  internal fun prepareProcessArgs(userProvidedArgs: List<String>, hive: String) =
    userProvidedArgs.map { it.replace("%HIVE%", hive) }
}

/*
 * Handles macOS integration: it replaces an installed app bundle with the running copy and
 * relaunches it, manages a per-user launchd agent for autorun, and opens files, URLs and settings
 * panes through the system `open` command. `install` probes write access first. When that succeeds
 * it runs rm, cp and chmod as external processes, then touches the target, forks the bundle's
 * executable with a status flag and this process's pid, and reports failure through `errorResult`.
 * Autorun changes are skipped for SNAPSHOT builds. Shell profile selection depends on the `SHELL`
 * environment variable.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.feed.IntelliJConfiguration
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.settings.SettingsManager
import org.tinylog.kotlin.Logger
import java.io.File

class OSIntegrationManagerMac(
    commandLine: CommandLine,
    logFile: File,
) : OSIntegrationManagerImpl(commandLine, logFile) {

  override fun install(installTarget: String) {
    val ourPath = StandardPaths.getApplicationDir()
    var canUpdate = true
    Logger.debug("Install target: $installTarget, pid: ${OS.PID}")
    val targetDir = File(installTarget)
    // The probe goes in the target's parent directory because the target itself is about to be
    // removed, and replacing it needs write access to the parent.
    val testFile = File(targetDir.absoluteFile.parentFile, ".testFile")
    try {
      testFile.writeText("test")
    }
    catch (e: Throwable) {
      Logger.error("Failed to write test file $testFile")
      canUpdate = false
    }

    // The probe file is deleted whether or not the write succeeded.
    testFile.delete()
    Logger.debug("Moving new verion from $ourPath to $installTarget")
    if (canUpdate) {
      try {
        Logger.info("Removing older app from $installTarget")
        // The old bundle is removed first because `cp -R` into an existing directory would nest
        // the new bundle inside it instead of replacing it.
        Processes.executeProcessAndWait(File("/bin/rm"), listOf("-rf", installTarget))
      }
      catch (t: Throwable) {
        Logger.error("Failed to remove older app from $installTarget ${t.message}")
        errorResult("")
      }

      try {
        Logger.info("Copying newer app from ${ourPath.absolutePath} to $installTarget")
        Processes.executeProcessAndWait(File("/bin/cp"), listOf("-fRv", ourPath.absolutePath, installTarget))
      }
      catch (t: Throwable) {
        Logger.error("Failed to copy new files from$ourPath to $installTarget${t.message}")
        errorResult("")
      }

      try {
        // A failed chmod is only logged as a warning and does not mark the update as failed.
        Processes.executeProcessAndWait(File("/bin/chmod"), listOf("-fR", "g+w", installTarget))
      }
      catch (t: Throwable) {
        Logger.warn("Failed to chmod new files at $installTarget to allow write for group: ${t.message}")
      }

      try {
        // Any `.feed` file carried over in the copied bundle is dropped from the installed copy.
        val feedFile = File(installTarget) / ".feed"
        if (feedFile.exists()) {
          feedFile.delete()
        }
      }
      catch (t: Throwable) {
        Logger.debug(t)
      }
    }

    try {
      // This step runs even when the copy was skipped, and it is forked without waiting. If
      // `touch` is not found on the search path, `/usr/bin/touch` is used.
      Processes.forkProcessNoWait(StandardPaths.findExecutable("touch") ?: File("/usr/bin/touch"), listOf(installTarget))
    }
    catch (t: Throwable) {
      Logger.error("Failed to touch application folder: ${t.message}")
    }

    // For example, with a successful copy, pid 123 and minimize set, the args are
    // `--update-successful --wait-for-pid 123 --minimize`, so the relaunched instance knows which
    // process to wait for.
    val args = mutableListOf(if (canUpdate) "--update-successful" else "--update-failed", "--wait-for-pid", OS.PID.toString())
    if (commandLine.isMinimize) {
      args.add("--minimize")
    }

    if (commandLine.isDebug) {
      args.add("--debug")
    }

    try {
      Logger.debug("Command line: $commandLine, pid: ${OS.PID}, targetDir = $targetDir")
      // This starts the executable inside the bundle at the target path, which is the freshly
      // copied version when the copy succeeded.
      Processes.forkProcessNoWait(targetDir / "Contents" / "MacOS" / "jetbrains-toolbox", args)
    }
    catch (e: Throwable) {
      Logger.error("Failed to re-start application")
      errorResult("")
    }

    // A missing write permission is reported only after the relaunch has been attempted with
    // `--update-failed`.
    if (!canUpdate) {
      errorResult("Can not access $installTarget")
    }
  }

  override fun uninstall() {
    ensureAutorun(false)
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // Debug runs leave autorun untouched. `ensureAutorun` also returns early for SNAPSHOT builds
    // on its own.
    if (!Build.isSNAPSHOT && !commandLine.isDebug) {
      ensureAutorun(runOnStartup)
    }
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) return
    val launchAgents = StandardPaths.getHome() / "Library" / "LaunchAgents"
    // With `RunAtLoad`, launchd starts the application minimized when the agent loads, and its
    // stdout and stderr go to files in the logs directory.
    val plist = launchAgents / "com.jetbrains.toolbox.plist"
    if (enabled) {
      launchAgents.mkdirs()
      Logger.info("Registering autorun via $plist")
      val plistText = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
  <dict>
    <key>Label</key>
    <string>com.jetbrains.toolbox</string>
    <key>ProgramArguments</key>
    <array>
       <string>${StandardPaths.getApplicationFile()}</string>
       <string>--minimize</string>
    </array>
    <key>RunAtLoad</key>
    <true/>
    <key>StandardOutPath</key>
    <string>${getLogsDirectory() / "launchd-stdout.log"}</string>
    <key>StandardErrorPath</key>
    <string>${getLogsDirectory() / "launchd-stderr.log"}</string>
  </dict>
</plist>"""
      plist.writeText(plistText)
    }
    else {
      Logger.info("Removing autorun via $plist")
      plist.delete()
    }
  }

  override fun openFile(filename: String) {
    // `-R` reveals the file in Finder instead of opening it, while `-t` in `editFile` opens it in
    // the default text editor.
    tryRunSystemExecutable("open", arrayOf("-R", filename))
  }

  override fun editFile(filename: String) {
    tryRunSystemExecutable("open", arrayOf("-t", filename))
  }

  override fun openUrl(url: String) {
    // If `open` fails, the inherited browser lookup is used instead.
    if (tryRunSystemExecutable("open", arrayOf(url))) {
      return
    }
    else {
      Logger.info("Failed to use 'open' to open $url, trying to find browser executable")
      super.openUrl(url)
    }
  }

  override val fileManagerName: String
    get() = "Finder"

  override fun createActivationHandler(
    channelSettings: ChannelSettingsManagerBase,
    settingsManager: SettingsManager,
  ): OSLinks = OSLinksMacApp(
    StandardPaths.getHome() / "Applications" / "JetBrains Toolbox",
    channelSettings,
    settingsManager,
  )

  override fun openSystemProxySettings() {
    // Kernels at 13.0 or newer use the systempreferences URL scheme. Older ones use AppleScript to
    // reveal the Proxies anchor of the network pane.
    if (OS.getKernelVersion() >= BuildNumber("13.0")) {
      tryRunSystemExecutable("open", arrayOf("x-apple.systempreferences:com.apple.preference.network?Details"))
    }
    else {
      Processes.forkProcessNoWait(
        File("/usr/bin/osascript"),
        listOf("-e",
          """tell application "System Preferences"
activate
reveal anchor "Proxies" of pane id "com.apple.preference.network"
end tell"""),
      )
    }
  }

  override fun openEventLog(eventLogPath: String) {
    val arguments = listOf("-t", eventLogPath)
    try {
      // If `open` cannot be found, `!!` throws, and the catch falls back to `openPath`.
      Processes.forkProcessNoWait(StandardPaths.findExecutable("open")!!, arguments)
    }
    catch (e: Throwable) {
      Logger.error("open $eventLogPath failed")
      openPath(eventLogPath)
    }
  }

  override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
    val oldPattern: String = StandardPaths.getConfigLocationFile().absolutePath + StandardPaths.separator + config.directory
    // The legacy config location is added to the given patterns, and each matched directory maps
    // to its `options/<recentProjectsFilename>` path.
    return getOldPaths(patterns + oldPattern).map { (_, file) -> (file / "options" / config.recentProjectsFilename).absolutePath }
  }

  override fun profileFiles(): List<File> {
    val shell = System.getenv("SHELL")
    if (shell != null) {
      when {
        shell.endsWith("bash") -> {
          // For bash, the first existing file among `.bash_profile` and `.bash_login` is used;
          // otherwise `.profile` is returned even if it does not exist. For zsh, `.zprofile` is
          // returned without an existence check.
          val file = (ifExists(StandardPaths.getHome() / ".bash_profile")
                      ?: ifExists(StandardPaths.getHome() / ".bash_login")
                      ?: StandardPaths.getHome() / ".profile")
          return listOf(file)
        }
        shell.endsWith("zsh") -> return listOf(StandardPaths.getHome() / ".zprofile")
      }
    }

    // An unset or unrecognized shell falls back to `~/.profile`.
    Logger.debug("Can't find profile, unknown shell $shell")
    return listOf(StandardPaths.getHome() / ".profile")
  }
}

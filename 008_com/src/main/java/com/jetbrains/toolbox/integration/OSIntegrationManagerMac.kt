/*
 * macOS implementation of OS integration built on the shared base manager. install replaces the
 * app bundle at a target path with the running copy using external rm, cp and chmod processes,
 * then relaunches the binary inside that bundle. Autorun is a LaunchAgents plist that is written
 * or deleted. Files, URLs, the event log and proxy settings go through the system open command or
 * AppleScript, falling back to base-class routines. Login profile files are chosen from the SHELL
 * variable.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.io.File
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class OSIntegrationManagerMac(
  fileSystem: FileSystem,
  commandLine: CommandLine,
  logFile: File,
  private val shellEnvironment: ShellEnvironment
) : OSIntegrationManagerImpl(fileSystem, commandLine, logFile) {
  override fun install(installTarget: String) {
    val ourPath = StandardPaths.getApplicationDir()
    var canUpdate = true
    Logger.debug("Install target: $installTarget, pid: ${OS.pid}")
    val targetDir = File(installTarget)

    // The probe file goes in the target's parent because the target itself is about to be deleted.
    // If the write fails, canUpdate is cleared, which skips the removal and copy but still
    // relaunches.
    val testFile = File(targetDir.absoluteFile.parentFile, ".testFile")
    try {
      testFile.writeText("test")
    } catch (t: Throwable) {
      Logger.error("Failed to write test file $testFile")
      canUpdate = false
    }

    // Runs whether or not the write succeeded, and File.delete does not throw when the file is
    // absent.
    testFile.delete()

    Logger.debug("Moving new verion from $ourPath to $installTarget")
    if (canUpdate) {
      try {
        Logger.info("Removing older app from $installTarget")
        // Removing the old bundle before copying keeps files that exist only in the old version
        // from remaining. The copy then creates installTarget fresh from ourPath.
        Processes.executeProcessAndWait(File("/bin/rm"), listOf("-rf", installTarget))
      } catch (t: Throwable) {
        Logger.error("Failed to remove older app from $installTarget ${t.message}")
        errorResult("")
      }

      try {
        Logger.info("Copying newer app from $ourPath to $installTarget")
        Processes.executeProcessAndWait(File("/bin/cp"), listOf("-fRv", ourPath.toString(), installTarget))
      } catch (t: Throwable) {
        Logger.error("Failed to copy new files from$ourPath to $installTarget${t.message}")
        errorResult("")
      }

      try {
        // Recursively adds group write permission. Unlike rm and cp, a failure here is only logged
        // as a warning and errorResult is not called.
        Processes.executeProcessAndWait(File("/bin/chmod"), listOf("-fR", "g+w", installTarget))
      } catch (t: Throwable) {
        Logger.warn("Failed to chmod new files at $installTarget to allow write for group: ${t.message}")
      }

      try {
        // A .feed file carried over from the source bundle is removed. Any error is logged only at
        // debug level.
        val feedFile = File(installTarget) / ".feed"
        if (feedFile.exists()) {
          feedFile.delete()
        }
      } catch (t: Throwable) {
        Logger.debug(t)
      }
    }

    // Apparently, we don't care if it fails here
    try {
      // If touch is not found by findExecutable, /usr/bin/touch is used. It is forked without
      // waiting, so install does not block on it.
      val touch = StandardPaths.findExecutable("touch") ?: File("/usr/bin/touch")
      Processes.forkProcessNoWait(touch, listOf(installTarget))
    } catch (t: Throwable) {
      Logger.error("Failed to touch application folder: ${t.message}")
    }

    // The relaunch arguments depend on whether the bundle was actually replaced.
    val args = getArgumentsForUpdatedToolbox(canUpdate)

    try {
      // The binary inside the target bundle is started even when canUpdate is false, so whatever
      // app is already at the target gets launched.
      val newApp = (targetDir / "Contents" / "MacOS" / "jetbrains-toolbox")
      Logger.debug("Command line: $commandLine, pid: ${OS.pid}, targetDir = $targetDir")
      Processes.forkProcessNoWait(newApp, args)
    } catch (t: Throwable) {
      Logger.error("Failed to re-start application")
      errorResult("")
    }

    // Lack of access is reported only after the relaunch has been attempted.
    if (!canUpdate) {
      errorResult("Can not access $installTarget")
    }
  }

  override fun uninstall() {
    ensureAutorun(false)
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // Debug runs skip setup here, but ensureAutorun itself checks only SNAPSHOT. So uninstall in a
    // debug run still deletes the plist.
    if (Build.isSNAPSHOT || commandLine.isDebug()) {
      // Skip autorun setup for development environment or when debug flag is passed
      return
    }

    ensureAutorun(runOnStartup)
  }

  override fun ensureAutorun(enabled: Boolean) {
    // Do not autorun if in development mode
    if (Build.isSNAPSHOT) {
      return
    }

    // With RunAtLoad, launchd starts the app at login with --minimize and sends its stdout and
    // stderr to the logs directory. writeText overwrites any existing plist, and mkdirs covers a
    // missing LaunchAgents folder.
    val launchAgents = StandardPaths.getHome().resolve("Library").resolve("LaunchAgents").toFile()
    val plist = launchAgents / "com.jetbrains.toolbox.plist"
    if (enabled) {
      launchAgents.mkdirs()
      Logger.info("Registering autorun via $plist")
      plist.writeText(
        """<?xml version="1.0" encoding="UTF-8"?>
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
    <string>${logsDirectory / "launchd-stdout.log"}</string>
    <key>StandardErrorPath</key>
    <string>${logsDirectory / "launchd-stderr.log"}</string>
  </dict>
</plist>"""
      )
    } else {
      Logger.info("Removing autorun via $plist")
      plist.delete()
    }
  }

  override fun openFile(filename: String) {
    tryRunSystemExecutable("open", "-R", filename)
  }

  override fun editFile(filename: String) {
    tryRunSystemExecutable("open", "-t", filename)
  }

  override fun openUrl(url: String) {
    // Only openUrl checks the boolean result. If open fails, it falls back to the base-class
    // browser lookup.
    if (tryRunSystemExecutable("open", url)) {
      return
    }

    Logger.info("Failed to use 'open' to open $url, trying to find browser executable")
    super.openUrl(url)
  }

  override val fileManagerName: String
    get() = "Finder"

  override fun openSystemProxySettings() {
    // Depending on the kernel version, the network pane is opened either through a settings URL or
    // through an AppleScript that reveals its Proxies anchor.
    if (OS.kernelVersion >= BuildNumber("13.0")) {
      tryRunSystemExecutable("open", "x-apple.systempreferences:com.apple.preference.network?Details")
    } else {
      val osaScript = File("/usr/bin/osascript")
      Processes.forkProcessNoWait(
        osaScript, listOf(
          "-e",
          """tell application "System Preferences"
activate
reveal anchor "Proxies" of pane id "com.apple.preference.network"
end tell"""
        )
      )
    }
  }

  override fun openEventLog(eventLogPath: String) {
    val args = listOf("-t", eventLogPath)
    try {
      // When open is not found, the !! throws inside the try, so the catch falls back to openPath.
      val open = StandardPaths.findExecutable("open")!!
      Processes.forkProcessNoWait(open, args)
    } catch (t: Throwable) {
      Logger.error("open $eventLogPath failed")
      this.openPath(eventLogPath)
    }
  }

  override fun profileFiles(): List<Path> {
    // For bash, the first existing file among .bash_profile and .bash_login is used; otherwise
    // .profile is returned even if it does not exist. For example, a bash user with only
    // ~/.bash_login gets [~/.bash_login]. zsh always gets .zprofile, and an unset or other shell
    // gets .profile.
    val shell = shellEnvironment["SHELL"]
    if (shell != null) {
      if (shell.endsWith("bash")) {
        var path = ifExists(StandardPaths.getHome().resolve(".bash_profile"))
        if (path == null) {
          path = ifExists(StandardPaths.getHome().resolve(".bash_login"))
          if (path == null) {
            path = StandardPaths.getHome().resolve(".profile")
          }
        }

        return listOf(path)
      } else if (shell.endsWith("zsh")) {
        return listOf(StandardPaths.getHome().resolve(".zprofile"))
      }
    }

    Logger.debug("Can't find profile, unknown shell $shell")
    return listOf(StandardPaths.getHome().resolve(".profile"))
  }
}

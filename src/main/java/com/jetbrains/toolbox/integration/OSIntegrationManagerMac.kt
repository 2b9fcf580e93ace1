/*
 * Implements the macOS side of OS integration on top of OSIntegrationManagerImpl. install copies
 * the running application bundle into a target folder through safeInstall, then starts the
 * launcher inside that folder, passing whether the copy succeeded to
 * getArgumentsForUpdatedToolbox. Autorun is turned on by writing a launchd agent plist under
 * ~/Library/LaunchAgents and turned off by deleting it. Opening paths, files and URLs goes through
 * the system `open` command, and profileFiles chooses the shell login file from the SHELL
 * variable.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment

import java.io.File

import okio.FileSystem
import okio.Path
import okio.buffer

import kotlinx.coroutines.CoroutineScope

import org.tinylog.kotlin.Logger

class OSIntegrationManagerMac(
    override val fileSystem: FileSystem,
    override val commandLine: CommandLine,
    override val coroutineScope: CoroutineScope,
    override val logFile: Path,
    private val shellEnvironment: ShellEnvironment,
    override val processRunner: ProcessRunner
) : OSIntegrationManagerImpl() {

  /**
   * Copies the running application into the new location.
   * Returns false if the installation failed.
   */
  private fun safeInstall(installTarget: Path): Boolean {
    // Any Throwable that escapes the steps below reaches the outer catch, which logs it and
    // returns false; chmod and touch failures are only logged, so they never make the install
    // report failure.
    try {
      val ourPath = StandardPaths.applicationDir
      Logger.debug("Moving new version from $ourPath to $installTarget, pid: ${ProcessHandle.current().pid()}")

      // Writes a small probe file to check that the target is writable before the existing copy is
      // removed; the finally block deletes the probe even when the write fails.
      val errorMessagePrefix = "Unable to create file in $installTarget"
      try {
        fileSystem.createDirectories(installTarget, mustCreate = false)
        val testFile = installTarget / ".testFile"
        try {
          fileSystem.sink(testFile).buffer().use {
            it.writeUtf8("test")
          }
        } finally {
          fileSystem.delete(testFile)
        }
      } catch (t: Throwable) {
        errorResult("$errorMessagePrefix: ${t.message}", t)
      }

      val removeErrorMessagePrefix = "Update: unable to remove existing $installTarget, terminating update"
      try {
        // Removes the whole existing target, so the copy below starts from an empty location.
        fileSystem.deleteRecursively(installTarget)
      } catch (t: Throwable) {
        errorResult("$removeErrorMessagePrefix: ${t.message}", t)
      }

      val copyErrorMessagePrefix = "Failed to copy files from $ourPath to $installTarget, terminating update"
      try {
        fileSystem.copyRecursively(ourPath, installTarget)
      } catch (t: Throwable) {
        errorResult("$copyErrorMessagePrefix: ${t.message}", t)
      }

      try {
        val chmod = File("/bin/chmod")
        // With chmod, -R applies the change recursively, -f suppresses error messages and g+w adds
        // group write permission.
        processRunner.executeProcessAndWait(chmod, listOf("-fR", "g+w", installTarget.toString()))
      } catch (t: Throwable) {
        Logger.warn("Failed to chmod new files at $installTarget to allow write for group: ${t.message}")
      }

      try {
        // Falls back to /usr/bin/touch when findExecutable finds nothing; forkProcessNoWait starts
        // the process without waiting for it to finish.
        val touch = StandardPaths.findExecutable("touch") ?: File("/usr/bin/touch")
        processRunner.forkProcessNoWait(touch, listOf(installTarget.toString()))
      } catch (t: Throwable) {
        Logger.error("Failed to touch application folder: ${t.message}")
      }
    } catch (t: Throwable) {
      Logger.error(t, "Failed to install application")
      return false
    }
    return true
  }

  override fun install(installTarget: Path?) {
    // A null target throws IllegalStateException before anything is copied.
    checkNotNull(installTarget) { "Install target should be specified" }

    // The copied launcher is started whatever the outcome; isUpdated only changes the arguments it
    // receives.
    val isUpdated = safeInstall(installTarget)
    val args = getArgumentsForUpdatedToolbox(isUpdated)
    try {
      Logger.debug("Command line: $commandLine, pid: ${ProcessHandle.current().pid()}, targetDir = $installTarget")
      processRunner.forkProcessNoWait((installTarget / "Contents" / "MacOS" / "jetbrains-toolbox").toFile(), args)
    } catch (e: Throwable) {
      Logger.error("Failed to re-start application")
      errorResult("")
    }
  }

  override fun uninstall() {
    ensureAutorun(false)
  }

  override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
    // Snapshot builds and debug runs leave autorun untouched; startMenuShortcut is ignored on
    // macOS.
    if (Build.isSNAPSHOT || commandLine.isDebug) return
    ensureAutorun(runOnStartup)
  }

  override fun ensureStartMenuShortcut(enabled: Boolean) {
    // nothing
  }

  override fun ensureAutorun(enabled: Boolean) {
    // Blocking file operations such as mkdirs and delete must not run on the main thread.
    assertNotMainThread("java.io.File.delete()|mkdirs()")
    if (Build.isSNAPSHOT) return

    val launchAgents = StandardPaths.home.resolve("Library").resolve("LaunchAgents").toFile()
    val plist = launchAgents / "com.jetbrains.toolbox.plist"
    if (enabled) {
      launchAgents.mkdirs()

      Logger.info("Registering autorun via $plist")
      // launchd reads this agent: RunAtLoad starts the application file with --minimize when the
      // agent is loaded, and its stdout and stderr go to files in the logs directory.
      val props = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
  <dict>
    <key>Label</key>
    <string>com.jetbrains.toolbox</string>
    <key>ProgramArguments</key>
    <array>
       <string>${StandardPaths.applicationFile}</string>
       <string>--minimize</string>
    </array>
    <key>RunAtLoad</key>
    <true/>
    <key>StandardOutPath</key>
    <string>${logsDirectory.resolve("launchd-stdout.log")}</string>
    <key>StandardErrorPath</key>
    <string>${logsDirectory.resolve("launchd-stderr.log")}</string>
  </dict>
</plist>"""
      plist.writeText(props)
    } else {
      Logger.info("Removing autorun via $plist")
      // File.delete returns false instead of throwing when the plist is absent, and the result is
      // ignored.
      plist.delete()
    }
  }

  override fun unsafeOpenPath(path: Path) {
    // `open -R` reveals the item in Finder rather than opening it; `open -t` in unsafeEditFile
    // opens the file in the default text editor.
    tryRunSystemExecutable("open", arrayOf("-R", path.toString()))
  }

  override suspend fun unsafeEditFile(path: Path) {
    tryRunSystemExecutable("open", arrayOf("-t", path.toString()))
  }

  override suspend fun unsafeOpenUrl(url: String) {
    // open asks the actual browser to open the given link
    if (tryRunSystemExecutable("open", arrayOf(url))) return

    Logger.info("Failed to use 'open' to open $url, trying to find browser executable")
    // fallback to trying to find the executable using standard paths
    super.unsafeOpenUrl(url)
  }

  override val fileManagerName: String get() {
    return "Finder"
  }

  override fun openSystemProxySettings() {
    launch {
      // The check runs inside a launched coroutine. For example, an os.version of "12.6" compares
      // below 13.0, so the AppleScript path is used; from 13.0 on, the settings URL is opened
      // instead.
      if (BuildNumber(System.getProperty("os.version")) >= BuildNumber("13.0")) {
        tryRunSystemExecutable(
          "open",
          arrayOf("x-apple.systempreferences:com.apple.preference.network?Details")
        )
      } else {
        processRunner.forkProcessNoWait(
          File("/usr/bin/osascript"), listOf(
            "-e",
            """tell application "System Preferences"
activate
reveal anchor "Proxies" of pane id "com.apple.preference.network"
end tell""",
          )
        )
      }
    }
  }

  override fun profileFiles(): List<Path> {
    // The SHELL value is matched by suffix, so /bin/zsh gives .zprofile. For bash, .bash_profile
    // is used when ifExists yields it, otherwise .bash_login, otherwise .profile even if that file
    // is absent. An unset SHELL or another shell, such as fish, falls back to .profile.
    val shell = shellEnvironment["SHELL"]
    val profileFile = shell?.let {
      when {
        it.endsWith("bash") -> {
          val bashProfile = StandardPaths.home.resolve(".bash_profile").ifExists()
          val bashLogin = bashProfile ?: StandardPaths.home.resolve(".bash_login").ifExists()
          bashLogin ?: StandardPaths.home.resolve(".profile")
        }
        it.endsWith("zsh") -> {
          StandardPaths.home.resolve(".zprofile")
        }
        else -> {
          null
        }
      }
    }

    val result = profileFile ?: run {
      Logger.debug("Can't find profile, unknown shell $shell")
      StandardPaths.home.resolve(".profile")
    }

    // The result is always a single-element list.
    return listOf(result)
  }
}

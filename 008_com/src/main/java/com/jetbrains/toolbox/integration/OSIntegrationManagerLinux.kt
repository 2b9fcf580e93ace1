package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessor
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.FileOutputStream
import kotlin.time.Duration.Companion.ZERO
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class OSIntegrationManagerLinux(
  fileSystem: FileSystem,
  commandLine: CommandLine,
  logFile: java.io.File,
  private val shellEnvironment: ShellEnvironment,
  private val dotDesktopAccessor: DotDesktopAccessor,
  private val updateIconCache: () -> Unit,
  private val executable : String = shellEnvironment.get("APPIMAGE") ?: StandardPaths.getApplicationFile().toString()
) : OSIntegrationManagerImpl(fileSystem, commandLine, logFile) {

  override fun install(installTarget: String) {
    val binDir = getBinDir()
    binDir.mkdir()

    val destination = when {
        installTarget.isNotEmpty() -> {
          // give processes still running from the install target some time to exit
          var timeout = 3.seconds
          // Each pass sleeps one second but takes only 500 ms off the budget, so up to six passes
          // (about six seconds) can run; the wait ends early once the scan stops reporting a
          // process in the target.
          while (timeout > ZERO && Processes.scanProcPidCwd(listOf(installTarget))) {
            Thread.sleep(1.seconds.inWholeMilliseconds)
            timeout -= 500.milliseconds
          }
          installTarget
        }
        else -> (binDir / StandardPaths.getApplicationFile().name).absolutePath
    }
    Logger.info("Installing to $destination")


    // Copying first to a sibling with a .1 suffix means the existing destination is removed only
    // after a complete copy exists.
    val tmpDestination = "$destination.1"
    var copySuccess = true
    try {
      File(executable).copyRecursively(File(tmpDestination), true)
    } catch (t: Throwable) {
      Logger.error("Failed to copy file from $executable to $tmpDestination")
      copySuccess = false
    }

     val file = File(destination)
     // If the copy failed, both the delete and the rename are skipped, so the current destination
     // stays in place.
     if (copySuccess && file.exists()) {
       copySuccess = file.delete()
       if (!copySuccess) {
         Logger.error("Failed to remove $destination")
       }
     }

     if (copySuccess) {
       copySuccess = File(tmpDestination).renameTo(file)
       if (!copySuccess) {
         Logger.error("Failed to rename file from $tmpDestination to $destination")
       }
     }

     // This runs whatever the outcome, so a surviving old copy is also marked executable.
     file.setExecutable(true)

    // runProduct is started from the bin directory even after a failure and is told whether the
    // copy succeeded; the failure is reported only afterwards.
    runProduct(getBinDir(), copySuccess)
    if (!copySuccess) errorResult("Failed to update Toolbox App")
  }

  override fun uninstall() {
    val dotDesktop = StandardPaths.getApplicationsLocationFile().resolve("jetbrains-toolbox.desktop")

    // Autorun is removed first, then the launcher in the applications directory.
    ensureAutorun(false)
    fileSystem.delete(dotDesktop)
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {

    if (commandLine.isUpdateFailed || Build.isSNAPSHOT) {
      // only reinstall the shortcut if we did not fail updating
      return
    }

    val binDirPath = getBinDir().absolutePath
    // getBinDir resolves symlinks, so this prefix test uses the real bin path, while the
    // executable string itself is not resolved.
    if (!executable.startsWith(binDirPath)) {
      Logger.info("Application not installed, installing now")
      install(commandLine.installTarget)

      // Throwing here ends startup right after the copy, so the launcher and autostart steps below
      // run only when the app runs from the bin directory.
      throw ExitAfterStartupTaskPerformedException("Toolbox app is installed to .local")
    }

    installDesktopFile(dotDesktopAccessor, updateIconCache)

    super.ensureOSIntegration(runOnStartup)
  }

  private fun getBinDir() : File {
    val file = StandardPaths.getToolboxDataLocation().resolve("bin")

    return try {
      // toRealPath fails when the directory does not exist or cannot be resolved; in that case the
      // unresolved path is returned.
      file.toNioPath().toRealPath().toFile().also {
        Logger.info("bin directory resolved to $it")
      }
    } catch (t: Throwable) {
      Logger.info("bin directory cannot be resolved: ${t.message}")
      file.toFile()
    }
  }

  override fun ensureAutorun(enabled: Boolean) {
    // Snapshot builds never change autostart, neither adding nor removing it.
    if (Build.isSNAPSHOT) return

    if (enabled) {
      val autoStartDir = StandardPaths.getConfigLocationFile().resolve("autostart")
      if (!fileSystem.exists(autoStartDir)) {
        fileSystem.createDirectories(autoStartDir)
      }
      // Passing true adds --minimize to Exec, so the autostarted app opens minimized.
      installDesktopFileTo(dotDesktopAccessor, autoStartDir, true)
    } else {
      fileSystem.delete(StandardPaths.getConfigLocationFile().resolve("autostart").resolve("jetbrains-toolbox.desktop"))
    }
  }

  override fun openFile(filename: String) {
    val nautilus = StandardPaths.findExecutable("nautilus")
    if (nautilus != null) {
      // Nautilus receives the file itself and the method returns; xdg-open is tried only when
      // nautilus is absent.
      Processes.forkProcessNoWait(nautilus, listOf(filename), null, runAsMode = RunAsMode.RunAsUser)
      return
    }

    StandardPaths.findExecutable("xdg-open")?.let { xdgOpen ->
      val file = File(filename)
      val dir = file.parentFile
      // xdg-open gets the parent directory instead of the file, with that directory as the working
      // directory; if neither tool is found, nothing is opened.
      Processes.forkProcessNoWait(xdgOpen, listOf(dir.absolutePath), dir, runAsMode = RunAsMode.RunAsUser)
    }
  }

  override fun openUrl(url: String) {
    // try to open with the desktop's default handler first
    if (tryRunSystemExecutableFromFSRoot("xdg-open", arrayOf(url))) return

    // gnome-open is tried only when the current desktop contains GNOME in any letter case;
    // otherwise the base class's browser search follows.
    if (OS.getXdgCurrentDesktop().contains("GNOME", true)) {
      if (tryRunSystemExecutableFromFSRoot("gnome-open", arrayOf(url))) return
    }

    Logger.info("Failed to use desktop services to open $url, trying to find browser executable")
    super.openUrl(url)
  }

  override fun getFileManagerName(): String {
      val nautilus = StandardPaths.findExecutable("nautilus")

      return when{
          // The label comes from the same nautilus lookup that openFile uses.
          nautilus != null && nautilus.isFile && nautilus.exists() -> "Nautilus"
          else -> "File Manager"
      }
  }

  override fun openSystemProxySettings() {
    val desktop = shellEnvironment.get("XDG_CURRENT_DESKTOP") ?: ""

    // Branch order matters: a value such as ubuntu:GNOME fails the Unity prefix test but matches
    // the case-insensitive GNOME test, whereas KDE, X-Cinnamon and MATE must match exactly.
    when {
      desktop.startsWith("Unity") -> runSystemExecutable(listOf("unity-control-center"), listOf("network"))
      desktop.contains("GNOME", true) ->
        runSystemExecutable(listOf("gnome-control-center", "gnome-network-properties"), listOf("network"))
      desktop == "KDE" -> runSystemExecutable(listOf("kcmshell5", "kcmshell4"), listOf("proxy"))
      desktop == "X-Cinnamon" -> runSystemExecutable(listOf("cinnamon-settings"), listOf("network"))
      desktop  == "MATE" -> runSystemExecutable(listOf("mate-network-properties"))
      else -> Logger.warn("Unknown desktop environment $desktop")
    }
  }

  override fun profileFiles(): List<Path> {
    val shell = shellEnvironment.get("SHELL")
    return when {
      // For bash, .profile is always listed; .bash_profile is added if present, else .bash_login
      // if present, and listOfNotNull drops a missing one.
      shell?.endsWith("bash") == true -> listOfNotNull(
        StandardPaths.getHome()
          .resolve(".profile"),
        StandardPaths.getHome()
          .resolve(".bash_profile")
          .ifExists() ?: StandardPaths.getHome()
          .resolve(".bash_login")
          .ifExists(),
      )

      // For zsh, the list is .profile plus .zprofile when it exists; an unset SHELL falls to the
      // else branch.
      shell?.endsWith("zsh") == true -> listOfNotNull(
        StandardPaths.getHome()
          .resolve(".profile"), StandardPaths.getHome().resolve(".zprofile").ifExists()
      )

      else -> {
        Logger.debug("Can't find profile, unknown shell $shell")
        listOf(StandardPaths.getHome().resolve(".profile"))
      }
    }
  }

  private fun installDesktopFile(accessor: DotDesktopAccessor, updateIconCache: () -> Unit) {
    val icon = File(StandardPaths.getLinuxToolboxIconFilename())
    try {
      // A read-only icon left from an earlier run is made owner-writable so it can be overwritten.
      if (icon.exists() && !icon.canWrite()) {
        icon.setWritable(true, true)
      }

      // Copies the bundled SVG over the icon file; a missing resource throws at !!, and like any
      // error here it is only logged, so the .desktop file is still written.
      accessor.javaClass.getResourceAsStream("/toolbox.svg")!!.use { input ->
        FileOutputStream(icon).use { output ->
          input.copyTo(output)
        }
      }

      // The final mode is readable by everyone, writable by the owner only, and not executable.
      icon.setReadable(true, false)
      icon.setWritable(true, true)
      icon.setExecutable(false, false)
    } catch (t: Throwable) {
      Logger.error(t, "Failed to install icon for desktop file")
    }

    val dotDesktop = StandardPaths.getApplicationsLocationFile()
    if (!fileSystem.exists(dotDesktop)) {
      fileSystem.createDirectories(dotDesktop)
    }

    installDesktopFileTo(accessor, dotDesktop, false)

    // The injected callback runs only after the launcher file has been written.
    updateIconCache()
  }

  companion object {
    private fun installDesktopFileTo(accessor: DotDesktopAccessor, dir: Path, minimized: Boolean) {
      val expectedDesktopFilePath = dir.resolve("jetbrains-toolbox.desktop")
      val appExe = (System.getenv("APPIMAGE") ?: StandardPaths.getApplicationFile().toString()) +
                       if (minimized) " --minimize" else " %u"

      // These are the required entries; Icon points at toolbox.svg under the data location.
      val expectedDesktopFileContents = mutableMapOf(
        "Icon" to StandardPaths.getToolboxDataLocation().resolve("toolbox.svg").toString(),
        "Exec" to appExe,
        "Version" to "1.0",
        "Type" to "Application",
        "Categories" to "Development",
        "Name" to "JetBrains Toolbox",
        "StartupWMClass" to "jetbrains-toolbox",
        "Terminal" to "false",
        "MimeType" to "x-scheme-handler/jetbrains;",
        "X-GNOME-Autostart-enabled" to "true"
      )

      // These entries are kept apart from the required ones and passed as ensureDotDesktopFile's
      // third argument.
      val setIfNotExists = mapOf(
        "StartupNotify" to "false",
        "X-GNOME-Autostart-Delay" to "10",
        "X-MATE-Autostart-Delay" to "10",
        "X-KDE-autostart-after" to "panel",
      )

      accessor.ensureDotDesktopFile(expectedDesktopFilePath, expectedDesktopFileContents, setIfNotExists)
      Logger.info("Installed .desktop file to $expectedDesktopFilePath")

      Logger.info("Adding jetbrains:// protocol handler to mimeapps.list")
      try {
        // A missing xdg-mime or a failing call is only logged and does not undo the .desktop file
        // already written.
        val xdgMime = StandardPaths.findExecutable("xdg-mime") ?: errorResult("Failed to find xdg-mime executable")
        Processes.executeProcessAndWait(
          xdgMime, listOf("default", "jetbrains-toolbox.desktop", "x-scheme-handler/jetbrains")
        )
      } catch (t: Throwable) {
        Logger.error(t, "Failed to set jetbrains:// protocol handler")
      }
    }

    fun runSystemExecutable(executables: List<String>, arguments: List<String> = emptyList()) {
      // Candidates are tried in order, and the first one found on the search path is launched
      // without waiting.
      for (e in executables) {
        val path = StandardPaths.findExecutable(e)
        if (path != null) {
          Processes.forkProcessNoWait(path, arguments, null, runAsMode = RunAsMode.RunAsUser)
          return
        }
      }
      // If none is found, the method still launches /usr/bin plus the first name; an empty list
      // makes first() throw NoSuchElementException.
      Processes.forkProcessNoWait(File("/usr/bin/", executables.first()), arguments, null, runAsMode = RunAsMode.RunAsUser)
    }
  }
}

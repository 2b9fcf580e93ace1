/*
 * Works out per-OS locations for a desktop application: home, data, config, cache and install
 * directories, the running application's directory and file, and executables found on PATH. Each
 * property branches on OS.type, and on Windows most ask the shell for a known folder and fall back
 * to a path under Home. Properties initialize in declaration order, so eager ones such as
 * ToolboxDataLocation force the lazy LocalAppData during construction. Getter properties recompute
 * on every access, and findExecutable must run off the main thread.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

open class StandardPathsBase(private val toolboxDirName: String) : WellKnownPaths {

  final override val Home: Path = System.getProperty("user.home").toPath()

  /**
   * A missing or blank APPDATA falls back to Home/AppData/Roaming; this value only feeds
   * ApplicationsLocationFile.
   */
  private val AppData: Path = when (OS.type) {
    OS.Type.Windows -> System.getenv("APPDATA")?.nullIfBlank?.toPath()
                       ?: Home.resolve("AppData/Roaming")

    OS.Type.Mac -> Home.resolve("Library/Application Support")

    OS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: Home.resolve(".local/share")
  }

  val ApplicationsLocationFile: Path = when (OS.type) {
    OS.Type.Windows -> AppData.resolve("Microsoft").resolve("Windows").resolve("Start Menu").resolve("Programs")
    OS.Type.Mac -> "/Applications".toPath()
    OS.Type.Linux -> Home.resolve(".local").resolve("share").resolve("applications")
  }

  /**
   * Although lazy, this is first read while ToolboxDataLocation initializes, so it resolves during
   * construction.
   */
  final override val LocalAppData: Path by lazy {
    when (OS.type) {
      OS.Type.Windows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData)?.toPath()
                         ?: Home.resolve("AppData/Local")

      OS.Type.Mac -> Home.resolve("Library/Application Support")

      OS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: Home.resolve(".local/share")
    }
  }

  /**
   * Off Windows this is an empty path; it is open, so subclasses may replace it.
   */
  open val RoamingAppData: Path by lazy {
    when (OS.type) {
      OS.Type.Windows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData)?.toPath()
                         ?: Home.resolve("AppData/Roaming")

      else -> "".toPath()
    }
  }

  /**
   * Location of Toolbox's own user-specific data.
   */
  final override val ToolboxDataLocation: Path = LocalAppData.resolve("JetBrains").resolve(toolboxDirName)

  /**
   * The !! turns a null known-folder result into an exception, which the catch handles the same
   * way as a failed shell call. On Linux the folder name is the fixed "Toolbox", not
   * toolboxDirName.
   */
  override val UserInstallPath: Path = when (OS.type) {
    OS.Type.Windows -> try {
      Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_UserProgramFiles)!!.toPath()
    }
    catch (e: Exception) {
      // Fall back to the default location when the known folder can't be resolved
      "$LocalAppData\\Programs".toPath()
    }

    OS.Type.Mac -> System.getProperty("user.home").toPath().resolve("Applications")
    OS.Type.Linux -> LocalAppData.resolve("JetBrains").resolve("Toolbox").resolve("apps")
  }

  val PluginDataPath: Path = ToolboxDataLocation.resolve("plugins")

  /**
   * A null or failed Program Files lookup falls back to the fixed default below.
   */
  override val SystemInstallPath: Path by lazy {
    when (OS.type) {
      OS.Type.Windows -> try {
        Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramFiles)!!.toPath()
      }
      catch (e: Exception) {
        // Fall back to the default location when the known folder can't be resolved
        "C:\\Program Files\\".toPath()
      }

      OS.Type.Mac -> "/Applications".toPath()
      OS.Type.Linux -> "/usr/local/bin/".toPath()
    }
  }

  /**
   * listOfNotNull gives an empty list when the x86 Program Files folder can't be resolved.
   */
  override val AdditionalSystemInstallPaths: List<Path> by lazy {
    when (OS.type) {
      OS.Type.Windows -> listOfNotNull(
        Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramFilesX86)?.toPath()
      )
      OS.Type.Mac -> emptyList()
      OS.Type.Linux -> emptyList()
    }
  }


  val ConfigLocationFile: Path = when (OS.type) {
    OS.Type.Windows -> LocalAppData
    OS.Type.Mac -> Home.resolve("Library").resolve("Preferences")
    OS.Type.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath()
                     ?: Home.resolve(".config")
  }

  /**
   * On Linux, with XDG_CACHE_HOME unset, home /home/u and dir name "Toolbox", this gives
   * /home/u/.cache/JetBrains/Toolbox.
   */
  final override val ToolboxCacheLocation: Path = when (OS.type) {
    OS.Type.Windows -> ToolboxDataLocation.resolve("cache")
    OS.Type.Mac -> Home.resolve("Library/Caches/JetBrains/$toolboxDirName")
    OS.Type.Linux -> {
      val cacheDirectory = System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath() ?: Home.resolve(".cache")
      cacheDirectory.resolve("JetBrains").resolve(toolboxDirName)
    }
  }

  val toolboxBackupDir: Path = ToolboxCacheLocation.resolve("backup")

  /**
   * On Mac this is two levels above the working directory, and each !! throws if the path has
   * fewer levels.
   */
  final override val ApplicationDir: Path = when (OS.type) {
    OS.Type.Windows -> com.jetbrains.toolbox.OS.getApplicationExecutable().parent!!
    OS.Type.Mac -> System.getProperty("user.dir").toPath().parent!!.parent!!
    OS.Type.Linux -> System.getProperty("user.dir").toPath()
  }

  val ApplicationFile: Path = when (OS.type) {
    OS.Type.Windows -> ApplicationDir.resolve("jetbrains-toolbox")
    OS.Type.Mac -> ApplicationDir.resolve("Contents").resolve("MacOS").resolve("jetbrains-toolbox")
    OS.Type.Linux -> ApplicationDir.resolve("jetbrains-toolbox")
  }

  val linuxToolboxIcon: Path
    get() = ToolboxDataLocation.resolve("toolbox.svg")

  /**
   * Only existing XDG application directories are kept, while ApplicationsLocationFile is appended
   * whether or not it exists.
   */
  val applicationDirs: List<Path>
    get() = getXdgDataDirs().map { it.resolve("applications") }.filter { fileSystem.exists(it) } + ApplicationsLocationFile

  val desktopLocation: Path
    get() = Home.resolve("Desktop")

  val okioTempDir: Path = System.getProperty("java.io.tmpdir").toPath()

  private val UnixDomainSocketsDir: Path = System.getProperty("java.io.tmpdir").toPath().resolve("toolbox")

  private val separator: String = File.separator

  val pathSeparator: String = File.pathSeparator

  /**
   * Returns the path to the system-wide directory for application data storage.
   */
  override val toolboxSystemDataLocation: Path
    get() = when (OS.type) {
      // The lookup is redone on every read, and a null result falls back to C:/ProgramData; on
      // Linux the name is lowercased, so "Toolbox" gives /usr/share/jetbrains-toolbox.
      OS.Type.Windows -> {
        (Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramData) ?: "C:/ProgramData")
          .toPath()
          .resolve("JetBrains/$toolboxDirName")
      }

      OS.Type.Mac -> {
        "/Library/Application Support/JetBrains/$toolboxDirName".toPath()
      }

      OS.Type.Linux -> {
        "/usr/share/jetbrains-${toolboxDirName.lowercase()}".toPath()
      }
    }

  private val fileSystem = FileSystem.SYSTEM

  /**
   * Tries the name as given first, then each PATH entry, and returns null when PATH is unset or
   * nothing matches. On Windows, "git" with PATHEXT ".COM;.EXE" checks dir\git.COM, then
   * dir\git.EXE, then dir\git.
   */
  fun findExecutable(executable: String): File? {
    // The exists() calls below touch the disk, so calls from the main thread are rejected.
    assertNotMainThread("java.io.File.exists()")

    val initialExecutable = File(executable)
    if (initialExecutable.exists()) {
      return initialExecutable
    }

    val pathVariable = System.getenv("PATH") ?: return null

    for (executablePath in pathVariable.split(pathSeparator)) {
      var executableFile = File(executablePath, executable)
      if (OS.isWindows) {
        // On Windows the executable may be given without its extension
        val extensions = System.getenv("PATHEXT")?.split(pathSeparator) ?: listOf(".com", ".exe", ".bat", ".cmd")

        // The empty string added last makes the bare name the final candidate in each directory.
        for (extension in extensions + "") {
          executableFile = File(executablePath, executable + extension)
          if (executableFile.exists()) {
            return executableFile
          }
        }
      }


      // Off Windows this is the only check made per directory.
      if (executableFile.exists()) {
        return executableFile
      }
    }

    return null
  }

  /**
   * Unset or empty XDG_DATA_DIRS returns both defaults without checking that they exist. Otherwise
   * "/opt/share::rel:/usr/share" keeps only /opt/share and /usr/share, and only the ones present
   * on disk.
   */
  private fun getXdgDataDirs(): List<Path> {
    val xdgDataDirs = System.getenv("XDG_DATA_DIRS")

    if (xdgDataDirs.isNullOrEmpty()) {
      return listOf("/usr/local/share", "/usr/share").map { it.toPath() }
    }

    return xdgDataDirs.split(':')
      .filter { it.isNotEmpty() && it.startsWith('/') }
      .distinct()
      .map { it.toPath() }
      .filter { fileSystem.exists(it) }
  }
}

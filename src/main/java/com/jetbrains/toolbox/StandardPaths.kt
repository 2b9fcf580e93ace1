/*
 * Resolves per-platform directory locations such as home, app data, install roots, config, cache,
 * data and log homes, and the running application's own directory, each picked by a `when` over
 * OS.type. Most properties are computed eagerly when the object initializes, in declaration order,
 * so any property that builds on another (toolboxDataLocation on localAppData, the cache and
 * backup paths on toolboxDataLocation) must be declared after it. On Linux, non-blank XDG
 * environment variables win over home-relative defaults. findExecutable checks the given name
 * first, then every PATH entry.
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

/**
 * A utility class for standard OS paths
 */
object StandardPaths : WellKnownPaths {
  /**
   * Read once at initialization and used as the base of most fallback paths below.
   */
  override val home: Path = System.getProperty("user.home").toPath()
  private val fileSystem: FileSystem = FileSystem.SYSTEM

  private val separator = File.separator
  val pathSeparator: String = File.pathSeparator

  /** C:\Users\<username>\AppData\Roaming */
  private val AppData = when (OS.type) {
    // A blank or unset APPDATA falls back to home, e.g. home/AppData/Roaming.
    OS.Type.Windows -> System.getenv("APPDATA")?.nullIfBlank?.toPath() ?: home.resolve("AppData/Roaming")
    OS.Type.Mac -> home.resolve("Library/Application Support")
    OS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".local/share")
  }

  /** ${AppData}\Microsoft\Windows\Start Menu\Programs, /Applications, or ${HOME}/.local/share/applications on Linux */
  val applicationsLocationFile: Path = when (OS.type) {
    OS.Type.Windows -> AppData
      .resolve("Microsoft")
      .resolve("Windows")
      .resolve("Start Menu")
      .resolve("Programs")
    OS.Type.Mac -> "/Applications".toPath()
    OS.Type.Linux -> home.resolve(".local").resolve("share").resolve("applications")
  }

  /** C:\Users\<username>\AppData\Local */
  override val localAppData: Path by lazy {
    when (OS.type) {
      // A null known-folder result falls back to the home-relative default.
      OS.Type.Windows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData)?.toPath() ?: home.resolve("AppData/Local")
      OS.Type.Mac -> home.resolve("Library/Application Support")
      OS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".local/share")
    }
  }

  /**
   * Lazy, so the Shell32 lookup runs only on first access.
   */
  val roamingAppData: Path by lazy {
    when (OS.type) {
      OS.Type.Windows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData)?.toPath() ?: home.resolve("AppData/Roaming")
      OS.Type.Mac, OS.Type.Linux -> "".toPath()

    }
  }

  /** $(toolboxDataLocation)/toolbox.svg */
  fun getLinuxToolboxIcon() = toolboxDataLocation.resolve("toolbox.svg")

  /** $(localAppData)\JetBrains\Toolbox */
  override val toolboxDataLocation = localAppData.resolve("JetBrains").resolve("Toolbox")

  /** C:\Users\<username>\AppData\Local\Programs, ${HOME}/Applications, or $(toolboxDataLocation)/apps on Linux */
  override val userInstallPath = when (OS.type) {
    // The `!!` turns a null lookup into an exception, so both a null result and a failing call
    // land in the catch and yield localAppData\Programs.
    OS.Type.Windows -> try {
      Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_UserProgramFiles)!!
    }
    catch (e: Exception) {
      "$localAppData\\Programs"
    }.toPath()
    // Reads user.home again rather than using home; both take the same system property.
    OS.Type.Mac -> System.getProperty("user.home").toPath().resolve("Applications")
    OS.Type.Linux -> toolboxDataLocation.resolve("apps")
  }

  val pluginDataPath: Path = toolboxDataLocation.resolve("plugins")

  /** C:\Program Files\, /Applications, or /usr/local/bin/ on Linux */
  override val systemInstallPath: Path by lazy {
    when (OS.type) {
      // Same null-or-failure pattern as userInstallPath, with a fixed fallback string.
      OS.Type.Windows -> try {
        Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramFiles)!!
      }
      catch (e: Exception) {
        "C:\\Program Files\\"
      }.toPath()
      OS.Type.Mac -> "/Applications".toPath()
      OS.Type.Linux -> "/usr/local/bin/".toPath()
    }
  }

  override val additionalSystemInstallPaths: List<Path> by lazy {
    when (OS.type) {
      // listOfNotNull drops a null x86 lookup, leaving an empty list.
      OS.Type.Windows -> listOfNotNull(
        Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramFilesX86)?.toPath(),
      )

      OS.Type.Mac -> emptyList()
      OS.Type.Linux -> emptyList()
    }
  }

  /** %LOCALAPPDATA%, ${HOME}/Library/Preferences or ${XDG_CONFIG_HOME} on Linux */
  val configLocationFile = when (OS.type) {
    OS.Type.Windows -> localAppData
    OS.Type.Mac -> home.resolve("Library").resolve("Preferences")
    OS.Type.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".config")
  }

  /** C:\Users\<username>\AppData\Local\JetBrains\Toolbox\cache, ${HOME}/Library/Caches/JetBrains/Toolbox or ${XDG_CACHE_HOME}/JetBrains/Toolbox on Linux */
  override val toolboxCacheLocation = when (OS.type) {
    OS.Type.Windows -> toolboxDataLocation.resolve("cache")
    OS.Type.Mac -> home.resolve("Library/Caches/JetBrains/Toolbox")
    // With XDG_CACHE_HOME=/tmp/c this gives /tmp/c/JetBrains/Toolbox; when it is unset,
    // ~/.cache/JetBrains/Toolbox.
    OS.Type.Linux -> (System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".cache")).resolve("JetBrains").resolve("Toolbox")
  }

  val toolboxBackupDir = toolboxCacheLocation.resolve("backup")

  /** Directory containing the running application */
  override val applicationDir: Path = when (OS.type) {
    OS.Type.Windows -> {
      val exe = com.jetbrains.toolbox.getApplicationExecutable()
      // Throws if the executable path has no parent.
      exe.parent!!
    }
    OS.Type.Mac -> {
      // Takes the working directory's grandparent, e.g. /A/B.app/Contents/MacOS gives /A/B.app,
      // matching the Contents/MacOS suffix that applicationFile adds back.
      System.getProperty("user.dir").toPath().parent!!.parent!!
    }
    OS.Type.Linux -> System.getProperty("user.dir").toPath()
  }

  /** {applicationDir}/$(application) */
  val applicationFile: Path = when (OS.type) {
    OS.Type.Windows, OS.Type.Linux -> applicationDir.resolve("jetbrains-toolbox")
    OS.Type.Mac -> applicationDir.resolve("Contents").resolve("MacOS").resolve("jetbrains-toolbox")
  }

  /** The platform's roots for configuration, caches, data and logs, with no toolbox.* override. */
  override val configHome: Path = when (OS.type) {
    OS.Type.Windows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData)?.toPath() ?: home.resolve("AppData/Roaming")
    OS.Type.Mac -> home.resolve("Library/Application Support")
    OS.Type.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".config")
  }

  override val cacheHome: Path = when (OS.type) {
    OS.Type.Windows -> localAppData
    OS.Type.Mac -> home.resolve("Library/Caches")
    OS.Type.Linux -> System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".cache")
  }

  override val dataHome: Path = when (OS.type) {
    // Windows and Mac share one root for data and configuration.
    OS.Type.Windows, OS.Type.Mac -> configHome
    OS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".local/share")
  }

  override val logsHome: Path = when (OS.type) {
    OS.Type.Mac -> home.resolve("Library/Logs")
    // Windows and Linux keep logs under the cache root.
    OS.Type.Windows, OS.Type.Linux -> cacheHome
  }

  /** Temporary directory (java.io.tmpdir) as an okio path */
  val okioTempDir: Path = System.getProperty("java.io.tmpdir").toPath()

  /** ~/Desktop */
  val desktopLocation get() = home.resolve("Desktop")

  /**
   * Recomputed from the environment on every access. An unset or empty variable gives the two
   * defaults without checking that they exist. Otherwise the value is split on ':', only absolute
   * entries are kept, duplicates are removed, and missing directories are dropped, e.g.
   * "/opt/s::rel:/opt/s" yields [/opt/s] if it exists.
   */
  private val xdgDataDirs: List<Path> get() = System.getenv("XDG_DATA_DIRS").let {
    if (it.isNullOrEmpty()) {
      listOf("/usr/local/share", "/usr/share").map { it.toPath() }
    }
    else {
      it.split(':').filter { it.isNotEmpty() && it.startsWith('/') }.distinct().map { it.toPath() }.filter { fileSystem.exists(it) }
    }
  }

  /**
   * Returns the existing `applications` directories of the XDG data dirs, followed by [applicationsLocationFile]
   */
  val applicationDirs: List<Path>
    get() = xdgDataDirs.map { it.resolve("applications") }.filter { fileSystem.exists(it) } + applicationsLocationFile

  /**
   * A null ProgramData lookup falls back to C:/ProgramData before the Toolbox suffix is appended.
   */
  fun getSystemAppData(): Path = when (OS.type) {
    OS.Type.Windows -> (Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramData) ?: "C:/ProgramData").toPath().resolve("JetBrains/Toolbox")
    OS.Type.Mac -> "/Library/Application Support/JetBrains/Toolbox".toPath()
    OS.Type.Linux -> "/usr/share/jetbrains-toolbox".toPath()
  }

  fun findExecutable(executable: String): File? {
    // File.exists() touches the disk, so callers must be off the main thread.
    assertNotMainThread("java.io.File.exists()")

    val file = File(executable)
    // The name as given, absolute or relative to the working directory, wins over any PATH match.
    if (file.exists()) {
      return file
    }

    // Without PATH there is nothing to search, so the result is null.
    val paths = System.getenv("PATH")
      ?.split(pathSeparator)
      ?: return null

    for (path in paths) {
      var extendedFile: File = File(path, executable)

      if (OS.isWindows()) {
        // Suffixes are tried in order and the first existing file wins, e.g. "git" tries git.com,
        // then git.exe, then the rest, before the bare name.
        val pathExtensions = System.getenv("PATHEXT")?.split(pathSeparator) ?: listOf(".com", ".exe", ".bat", ".cmd")
        for (ext in pathExtensions) {
          extendedFile = File(path, "$executable$ext")
          if (extendedFile.exists()) {
            return extendedFile
          }
        }
        // Resets to the unsuffixed name so the check below still tries the bare name.
        extendedFile = File(path, executable)
      }

      if (extendedFile.exists()) {
        return extendedFile
      }
    }

    // Reached only when no PATH entry held a match.
    return null
  }
}

/*
 * Resolves the per-platform filesystem locations the Toolbox code uses, such as user data, install
 * targets, config, cache, temp and shared system data, by branching on PlatformOS.type. Most
 * values are computed eagerly and in declaration order when the object is first touched, so each
 * property can only build on properties declared above it. The base folders appData, localAppData
 * and roamingAppData feed the JetBrains/Toolbox subfolders, which in turn feed the cache and
 * backup paths. Only systemInstallPath and additionalSystemInstallPaths are lazy.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.findExecutable
import com.jetbrains.toolbox.common.platform.OS as PlatformOS
import com.jetbrains.toolbox.common.platform.OS.Type
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

@Suppress("unused", "MemberVisibilityCanBePrivate")
object StandardPaths : WellKnownPaths {
  /**
   * Base for most fallbacks below, which use its canonicalPath.
   */
  val home = File(System.getProperty("user.home"))
  val separator: String = File.separator
  val pathSeparator: String = File.pathSeparator

  /**
   * On Windows this is taken from the APPDATA environment variable rather than from Shell32Util.
   */
  private val appData = when (PlatformOS.type) {
    // Linux prefers XDG_DATA_HOME; with it unset and home /home/u, this gives
    // /home/u/.local/share.
    Type.Windows -> System.getenv("APPDATA") ?: "${home.canonicalPath}/AppData/Roaming"
    Type.Mac -> "${home.canonicalPath}/Library/Application Support"
    Type.Linux -> System.getenv("XDG_DATA_HOME") ?: "${home.canonicalPath}/.local/share"
  }

  private val appDataLocationFile: File =
    File(appData).div("JetBrains").div("Toolbox")

  val applicationsLocationFile = when (PlatformOS.type) {
    // Linux builds from home directly and does not follow XDG_DATA_HOME, unlike appData.
    Type.Windows -> File(appData).div("Microsoft").div("Windows").div("Start Menu").div("Programs")
    Type.Mac -> File("/Applications")
    Type.Linux -> home.div(".local").div("share").div("applications")
  }

  /**
   *  On Windows uses Shell32Util.getKnownFolderPath() to look up the folder.
   *
   *  LocalAppData is typically C:\Users\<user>\AppData\Local.
   */
  val localAppData = when (PlatformOS.type) {
    // On Mac and Linux this resolves exactly as appData does.
    Type.Windows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData)
            ?: "${home.canonicalPath}/AppData/Local"
    Type.Mac -> "${home.canonicalPath}/Library/Application Support"
    Type.Linux -> System.getenv("XDG_DATA_HOME") ?: "${home.canonicalPath}/.local/share"
  }

  // Shell32Util.getKnownFolderPath() returns null on any sort of failed lookup or unsupported platform.

  /**
   * Uses win32
   * RoamingAppData is the directory of per-user roaming data. It is typically C:\Users\<user>\AppData\Roaming.
   */
  val roamingAppData = when (PlatformOS.type) {
    Type.Windows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData)
            ?: "${home.canonicalPath}/AppData/Roaming"
    // Mac and Linux get an empty string, so anything built from this value has no roaming base
    // folder there.
    Type.Mac, Type.Linux -> ""
  }

  val appLocalDataLocationFile: File =
    File(localAppData).div("JetBrains").div("Toolbox")

  val appRoamingDataLocationFile: File =
    File(roamingAppData).div("JetBrains").div("Toolbox")

  val appLocalDataLocation: String = appLocalDataLocationFile.absolutePath

  override val userInstallPath: Path = when (PlatformOS.type) {
    Type.Windows -> {
      try {
        // The !! turns a null lookup into an exception, so null and thrown failures both fall back
        // to "$localAppData\Programs".
        Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_UserProgramFiles)!!
      } catch (e: Exception) {
        "$localAppData\\Programs"
      }.toPath()
    }

    Type.Mac -> System.getProperty("user.home").toPath().resolve("Applications")

    // With localAppData /home/u/.local/share this gives
    // /home/u/.local/share/JetBrains/Toolbox/apps.
    Type.Linux -> localAppData.toPath().resolve("JetBrains").resolve("Toolbox").resolve("apps")
  }

  /**
   * Sits beside the Linux install path, under the same JetBrains/Toolbox folder of localAppData.
   */
  val channelInfoPath =
    localAppData.toPath().resolve("JetBrains").resolve("Toolbox").resolve("channels")

  /**
   * Lazy, so the Windows known-folder lookup runs on first access instead of at object
   * initialization.
   */
  override val systemInstallPath: Path by lazy {
    when (PlatformOS.type) {
      Type.Windows -> {
        try {
          Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramFiles)!!
        } catch (e: Exception) {
          // fallback when the known folder lookup fails
          "C:\\Program Files\\"
        }.toPath()
      }

      Type.Mac -> "/Applications".toPath()

      Type.Linux -> "/usr/local/bin/".toPath()
    }
  }

  /**
   * listOfNotNull drops a failed x86 lookup, leaving an empty list rather than a null entry.
   */
  override val additionalSystemInstallPaths: List<Path> by lazy {
    when (PlatformOS.type) {
      Type.Windows -> {
        listOfNotNull(
          Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramFilesX86)
            ?.toPath()
        )
      }
      Type.Mac -> emptyList()
      Type.Linux -> emptyList()
    }
  }

  /**
   * Windows reuses the local Toolbox data folder, while Linux honours XDG_CONFIG_HOME with
   * ~/.config as the fallback.
   */
  val configLocationFile = when (PlatformOS.type) {
    Type.Windows -> appLocalDataLocationFile
    Type.Mac -> home.div("Library").div("Preferences")
    Type.Linux -> File(System.getenv("XDG_CONFIG_HOME") ?: "${home.canonicalPath}/.config")
  }

  val toolboxCacheDir: Path = when (PlatformOS.type) {
    // Windows and Linux give <localAppData>/JetBrains/Toolbox/cache.
    Type.Windows, Type.Linux -> appLocalDataLocationFile.div("cache")
    Type.Mac -> File("${home.canonicalPath}/Library/Caches/JetBrains/Toolbox")
  }.toOkioPath()

  /**
   * Backups live inside the cache folder, so they move along with it.
   */
  val toolboxBackupDir = toolboxCacheDir.resolve("backup")

  private val runtimeLocationFile = when (PlatformOS.type) {
    Type.Windows -> home
    Type.Mac -> home.div("Library").div("Application Support")
    Type.Linux -> File(System.getenv("XDG_CONFIG_HOME") ?: "/run/user/${System.getProperty("user.name")}")
  }

  val desktopLocation = home.div("Desktop")

  val applicationDir: File = when (PlatformOS.type) {
    Type.Windows -> OS.getApplicationExecutable().parentFile
    // On Mac, a working directory of /Applications/X.app/Contents/MacOS goes up two levels to
    // /Applications/X.app, which applicationFile then extends back to Contents/MacOS.
    Type.Mac -> File(System.getProperty("user.dir")).parentFile.parentFile
    Type.Linux -> File(System.getProperty("user.dir")) //TODO validate this
  }

  val applicationFile: File = when (PlatformOS.type) {
    Type.Windows -> applicationDir.div("jetbrains-toolbox")
    Type.Linux -> applicationDir.div("jetbrains-toolbox")
    Type.Mac -> applicationDir.div("Contents").div("MacOS").div("jetbrains-toolbox")
  }

  /**
   * XDG data folders are kept only if their applications subfolder exists;
   * applicationsLocationFile is always appended last without an existence check.
   */
  val applicationDirs = getXdgDataDirs().map { File(it, "applications") }.filter { it.exists() } + applicationsLocationFile

  val tempDir = File(System.getProperty("java.io.tmpdir"))
  val okioTempDir = tempDir.toOkioPath()

  private val systemAppData = when (PlatformOS.type) {
    Type.Windows ->
      (Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramData) ?: "C:/ProgramData") +
        "/JetBrains/Toolbox"

    Type.Mac -> "/Library/Application Support/JetBrains/Toolbox"
    Type.Linux -> "/usr/share/jetbrains-toolbox"
  }

  val systemAppDataFile = File(systemAppData)

  /**
   * Looks up the given executable on the system file system and returns it as a file, or null if it is not found.
   */
  fun findExecutable(executable: String): File? {
    // A null from the okio lookup passes through as null instead of being converted.
    return FileSystem.SYSTEM.findExecutable(executable)?.toFile()
  }

  /**
   * An unset or empty variable returns the suggestions as given, without checking that they exist.
   * Otherwise the value is split on ':', and only non-empty absolute entries are kept,
   * deduplicated and filtered to ones that exist. For example, "/a::rel:/a" yields just /a,
   * provided it exists.
   */
  private fun getXdgDirs(env: String, vararg suggestions: String): List<File> {
    val envV = System.getenv(env)
    if (envV.isNullOrEmpty()) {
      return suggestions.map { File(it) }
    } else {
      return envV.split(':')
        .filter { it.isNotEmpty() && it.startsWith('/') }
        .distinct()
        .map { File(it) }
        .filter { it.exists() }
    }
  }

  /**
   * The fallbacks /usr/local/share and /usr/share are the XDG Base Directory defaults for
   * XDG_DATA_DIRS.
   */
  fun getXdgDataDirs() = getXdgDirs("XDG_DATA_DIRS", "/usr/local/share", "/usr/share")
}

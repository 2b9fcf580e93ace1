/*
 * Finds tool install folders on Linux by reading .desktop launcher entries. It searches the
 * standard application dirs, plus ~/.gnome/apps when that exists, and keeps only entries whose
 * StartupWMClass starts with "jetbrains-". The folder comes from the Exec command's executable, or
 * from Icon when Exec is missing or uses the env hint form. Each value is unescaped first, and a
 * trailing bin folder is stripped. Every folder found is returned with scan depth 0.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.parseDesktopFile
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.io.IOException

class LinuxDesktopFileScanner(private val fileSystem: FileSystem) : LocalToolPathProvider {
  override fun getPathsToScan(): List<PathToScan> {
    val result = mutableListOf<PathToScan>()
    val desktopFileParentPaths = getDesktopFileParentPaths()
    for (desktopFileParentPath in desktopFileParentPaths) {
      Logger.info("Looking for .desktop files in '$desktopFileParentPath'")
      // listOrNull yields null for a missing or unreadable directory, so that directory is skipped
      // without error.
      fileSystem.listOrNull(desktopFileParentPath)?.forEach { desktopFilePath ->
        if (desktopFilePath.name.endsWith(".desktop")) {
          Logger.debug("Parsing .desktop file '$desktopFilePath'")
          try {
            val desktopFileProperties = parseDesktopFile(fileSystem, desktopFilePath)

            if (desktopFileProperties["StartupWMClass"]?.startsWith("jetbrains-") == true) {
              // When no path can be derived, this skips to the next file rather than ending the
              // scan.
              val folderPath = guessInstallationPath(desktopFileProperties) ?: return@forEach
              Logger.debug("Found installation path '$folderPath' in .desktop file '$desktopFilePath'")
              result.add(PathToScan(folderPath, 0))
            }
          }
          catch (e: IOException) {
            Logger.warn("Couldn't parse .desktop file '$desktopFilePath': ${e.message}")
          }
          catch (e: Exception) {
            Logger.error(e, "Couldn't parse .desktop file '$desktopFilePath'")
          }
        }
      }
      Logger.info("Finished looking for .desktop files in '$desktopFileParentPath'")
    }
    return result
  }

  private fun getDesktopFileParentPaths(): Set<Path> {
    val set = mutableSetOf<Path>()

    StandardPaths.applicationDirs.forEach { set.add(it.toOkioPath()) }

    val gnomeApps = StandardPaths.home.toOkioPath().resolve(".gnome/apps")
    if (fileSystem.exists(gnomeApps)) {
      set.add(gnomeApps)
    }

    return set
  }

  private fun guessInstallationPath(desktopFileProperties: Map<String, String>): Path? {
    val execString = desktopFileProperties["Exec"]
      ?.takeIf { !it.startsWith("env BAMF_DESKTOP_FILE_HINT=") }
      ?.trim()
    val execPath = execString?.let { extractPathFromExec(unescapeDesktopEntry(it)) }
    val iconPath = desktopFileProperties["Icon"]?.let {
      unescapeDesktopEntry(it).toPath()
    }
    val filePath = execPath ?: iconPath ?: return null
    val folderPath = filePath.parent ?: return null
    // For example, "/opt/ide/bin/ide.sh" has parent "/opt/ide/bin", which is named bin, so
    // "/opt/ide" is returned.
    return if (folderPath.name == "bin") {
      folderPath.parent
    }
    else {
      folderPath
    }
  }

  /**
   * Handles the escapes \s, \n, \t, \r and \\. An unknown escape drops both characters, and a
   * trailing lone backslash is dropped.
   */
  private fun unescapeDesktopEntry(entry: String): String {
    val result = StringBuilder()
    var escaped = false
    for (c in entry) {
      if (escaped) {
        when (c) {
          's' -> result.append(' ')
          'n' -> result.append('\n')
          't' -> result.append('\t')
          'r' -> result.append('\r')
          '\\' -> result.append('\\')
          // ignore unrecognized escape sequences
        }
        escaped = false
      }
      else if (c == '\\') {
        escaped = true
      }
      else {
        result.append(c)
      }
    }
    return result.toString()
  }

  /**
   * A leading quote means the path runs to the next unescaped quote; otherwise it ends at the
   * first unescaped space. For example, "\"/opt/my ide/bin/x.sh\" %f" gives "/opt/my
   * ide/bin/x.sh".
   */
  private fun extractPathFromExec(unescapedExecString: String): Path? {
    if (unescapedExecString.isBlank()) return null
    val isDoubleQuoted = unescapedExecString[0] == '"'
    val rawExecString = if (isDoubleQuoted) unescapedExecString.substring(1) else unescapedExecString

    val result = StringBuilder()
    var escaped = false
    for (c in rawExecString) {
      if (escaped) {
        result.append(c)
        escaped = false
      }
      else if (c == '\\') {
        escaped = true
      }
      else {
        if ((isDoubleQuoted && c == '"') || (!isDoubleQuoted && c == ' ')) {
          break
        }
        else {
          result.append(c)
        }
      }
    }
    return result.toString().toPath()
  }
}

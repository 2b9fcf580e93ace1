/*
 * Collects installation directories of locally installed tools from Linux .desktop entries. It
 * looks in the standard application directories and, if present, a legacy ~/.gnome/apps folder.
 * Each *.desktop file is parsed, and any file that a filter accepts yields a path derived from its
 * Exec value, or from its Icon value as a fallback. The list is rebuilt on every read of
 * pathsToScan, and a file that fails to parse is logged and skipped so the rest of the scan goes
 * on.
 */
package com.jetbrains.toolbox.tools.provider.linux

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.parseDesktopFile
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan
import com.jetbrains.toolbox.tools.provider.PathToScanWithDotDesktop
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.io.IOException

class LinuxDesktopFileScanner(
  private val fileSystem: FileSystem,
  private val filters: List<LinuxDesktopFileFilter>,
) : LocalToolPathProvider {

  override val pathsToScan: List<PathToScan>
    get() {
      val result = mutableListOf<PathToScan>()
      getDesktopFileParentPaths().forEach { desktopFileParentPath ->
        Logger.debug("Looking for .desktop files in '$desktopFileParentPath'")
        // listOrNull yields null for a directory that cannot be listed, so that directory is
        // skipped instead of throwing.
        fileSystem.listOrNull(desktopFileParentPath)?.forEach { desktopFilePath ->
          if (desktopFilePath.name.endsWith(".desktop")) {
            Logger.trace("Parsing .desktop file '$desktopFilePath'")
            try {
              val desktopFileProperties = parseDesktopFile(fileSystem, desktopFilePath)
              // A file is kept when at least one filter accepts it, so an empty filter list keeps
              // nothing.
              if (filters.any { it.predicate(desktopFileProperties) }) {
                guessInstallationPath(desktopFileProperties)?.let { installationPath ->
                  Logger.debug("Found installation path '$installationPath' in .desktop file '$desktopFilePath'")
                  result.add(PathToScanWithDotDesktop(path = installationPath, desktopFilePath = desktopFilePath))
                }
              }
            } catch (ex: IOException) {
              // IOException is only a warning, while any other exception is logged with its stack
              // trace; neither one stops the loop.
              Logger.warn("Couldn't parse .desktop file '$desktopFilePath': ${ex.message}")
            } catch (ex: Exception) {
              Logger.error(ex, "Couldn't parse .desktop file '$desktopFilePath'")
            }
          }
        }
      }
      return result
    }

  private fun getDesktopFileParentPaths(): Set<Path> {
    // A set keeps a directory from being scanned twice when it is both a standard directory and
    // the gnome folder.
    val result = mutableSetOf<Path>()
    result.addAll(StandardPaths.getApplicationDirs())

    // legacy .desktop files
    val gnomeApps = StandardPaths.getHome() / ".gnome/apps"
    if (fileSystem.exists(gnomeApps)) {
      result.add(gnomeApps)
    }

    return result
  }

  private fun guessInstallationPath(desktopFileProperties: Map<String, String>): Path? {
    // Exec values that start with the BAMF env hint or with /snap/bin/ are discarded, so the Icon
    // path decides the result for those entries.
    val execString =
      desktopFileProperties["Exec"]
        ?.takeIf { !it.startsWith("env BAMF_DESKTOP_FILE_HINT=") }
        ?.takeIf { !it.startsWith("/snap/bin/") }
        ?.trim()

    val execExecutablePath =
      execString
        ?.let { unescapeDesktopEntry(it) }
        ?.let { extractPathFromExec(it) }

    val iconPath = desktopFileProperties["Icon"]?.let { unescapeDesktopEntry(it).toPath() }

    // Exec wins over Icon; with neither present the entry gives no path.
    val executablePath = execExecutablePath ?: iconPath ?: return null

    val parent = executablePath.parent ?: return null
    // A trailing bin directory is dropped: /opt/app/bin/tool gives /opt/app, but /opt/app/tool
    // also gives /opt/app.
    return if (parent.name == "bin") parent.parent else parent
  }

  /**
   * Resolves the escape sequences of a desktop entry string value; unknown sequences are dropped.
   */
  private fun unescapeDesktopEntry(entry: String): String {
    val builder = StringBuilder()
    var previousCharWasBackslash = false
    entry.forEach { char ->
      if (previousCharWasBackslash) {
        previousCharWasBackslash = false
        // For an unknown escape, return@forEach skips the append, so "\q" loses both characters; a
        // lone trailing backslash is also dropped.
        builder.append(
          when (char) {
            's' -> ' '
            'n' -> '\n'
            't' -> '\t'
            'r' -> '\r'
            '\\' -> '\\'
            else -> return@forEach
          }
        )
      } else if (char == '\\') {
        previousCharWasBackslash = true
      } else {
        builder.append(char)
      }
    }
    return builder.toString()
  }

  /**
   * Takes the executable path (the first, possibly quoted, argument) from an unescaped Exec value.
   */
  private fun extractPathFromExec(unescapedExecString: String): Path? {
    val builder = StringBuilder()

    if (unescapedExecString.isBlank()) {
      return null
    }

    var previousCharWasBackslash = false
    // A leading quote makes the path run to the closing quote, so "/opt/my app/tool" %U gives
    // /opt/my app/tool; unquoted, it stops at the first space.
    val quoted = unescapedExecString[0] == '\"'
    val effectiveExecString = if (quoted) unescapedExecString.substring(1) else unescapedExecString

    for (char in effectiveExecString) {
      if (previousCharWasBackslash) {
        previousCharWasBackslash = false
        // A backslash here makes the next character literal, so an escaped quote or space does not
        // end the path.
        builder.append(char)
      } else if (char == '\\') {
        previousCharWasBackslash = true
      } else if (quoted && char == '\"') {
        break
      } else if (!quoted && char == ' ') {
        break
      } else {
        builder.append(char)
      }
    }

    // With no closing quote, the rest of the string becomes the path.
    return builder.toString().toPath()
  }
}

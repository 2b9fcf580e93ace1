package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.parseDesktopFile
import java.io.IOException
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Scans for .desktop files to find already installed IDEs managed by Toolbox.
 */
class LinuxDesktopFileScanner(private val fileSystem: FileSystem) : LocalToolPathProvider {
  override val pathsToScan: List<PathToScan> get() {
    val candidatePaths = mutableListOf<PathToScan>()

    for (desktopFileParentPath in getDesktopFileParentPaths()) {
      Logger.info("Looking for .desktop files in '$desktopFileParentPath'")

      // listOrNull yields null for a missing or unlistable directory, so such a directory
      // contributes no files instead of failing the scan.
      val desktopFilePaths = fileSystem.listOrNull(desktopFileParentPath).orEmpty()
      for (desktopFilePath in desktopFilePaths) {
        if (!desktopFilePath.name.endsWith(".desktop")) continue

        Logger.debug("Parsing .desktop file '$desktopFilePath'")

        try {
          val properties = parseDesktopFile(fileSystem, desktopFilePath)

          // Toolbox-managed IDEs have this prefix
          val wmClass = properties["StartupWMClass"]
          if (wmClass == null || !wmClass.startsWith("jetbrains-")) continue

          val installDir = guessInstallationPath(properties) ?: continue

          Logger.debug("Found installation path '$installDir' in .desktop file '$desktopFilePath'")
          candidatePaths.add(PathToScan(installDir, 0))
        } catch (e: IOException) {
          Logger.warn("Couldn't parse .desktop file '$desktopFilePath': ${e.message}")
        } catch (e: Exception) {
          // Any other failure is logged with its stack trace, and the loop goes on with the next
          // file, so one bad entry never aborts the scan.
          Logger.error(e, "Couldn't parse .desktop file '$desktopFilePath'")
        }
      }

      Logger.info("Finished looking for .desktop files in '$desktopFileParentPath'")
    }

    return candidatePaths
  }

  /**
   * A set, so a directory listed more than once is scanned only once.
   */
  private fun getDesktopFileParentPaths() = buildSet {
    addAll(StandardPaths.applicationDirs)
    val gnomePath = StandardPaths.home.resolve(".gnome/apps")
    if (fileSystem.exists(gnomePath)) {
      add(gnomePath)
    }
  }

  /**
   * Tries to guess the installation directory path based on the content of a .desktop file.
   */
  private fun guessInstallationPath(desktopFileProperties: Map<String, String>): Path? {
    val execString = desktopFileProperties["Exec"]
      ?.takeUnless { it.startsWith("env BAMF_DESKTOP_FILE_HINT=") } // Exec entries starting with this env prefix are ignored
      ?.trim()
    val executablePath = execString
      ?.let { unescapeDesktopEntry(it) }
      ?.let { extractPathFromExec(it) }

    val iconPath = desktopFileProperties["Icon"]
      ?.let { unescapeDesktopEntry(it) }
      ?.toPath()

    // Prefer the executable path and fall back to the icon path.
    val pathFromDesktopFile = executablePath ?: iconPath ?: return null

    // A bare name with no directory part gives no parent, so no install path can be derived.
    val parentDir = pathFromDesktopFile.parent ?: return null

    // E.g. Exec "/opt/idea/bin/idea.sh %u" gives /opt/idea/bin/idea.sh, then parent /opt/idea/bin,
    // then /opt/idea.
    return if (parentDir.name == "bin") {
      // Strip the 'bin' dir name, so that we get the installation path
      parentDir.parent
    } else {
      parentDir
    }
  }

  /**
   * Converts an escaped .desktop string (Exec or Icon field) to a normal string,
   * e.g. "\s" becomes a space and "\\" becomes a single backslash.
   */
  private fun unescapeDesktopEntry(entry: String): String {
    val result = StringBuilder()

    var escaping = false
    for (char in entry) {
      if (escaping) {
        // Unknown escapes such as "\x" are dropped entirely, and a trailing lone backslash is
        // dropped too.
        when (char) {
          's' -> result.append(' ')
          'n' -> result.append('\n')
          't' -> result.append('\t')
          'r' -> result.append('\r')
          '\\' -> result.append('\\')
        }
        escaping = false
      } else if (char == '\\') {
        escaping = true
      } else {
        result.append(char)
      }
    }

    return result.toString()
  }

  /**
   * Extracts a path from an Exec string. Path may be quoted and we only care about the first entry.
   */
  private fun extractPathFromExec(unescapedExecString: String): Path? {
    if (unescapedExecString.isBlank()) return null

    // Exec was trimmed before this call, so a leading quote is the first char.
    val isQuoted = unescapedExecString[0] == '"'

    val string = if (isQuoted) {
      unescapedExecString.substring(1)
    } else {
      unescapedExecString
    }

    val result = StringBuilder()
    var escaping = false
    for (char in string) {
      // Any escaped char is kept literally, so \" inside a quoted path does not end it.
      if (escaping) {
        escaping = false
        result.append(char)
      } else if (char == '\\') {
        escaping = true
      } else if (isQuoted && char == '"' || !isQuoted && char == ' ') {
        // Only take the first path arg, stop after the first space (or quote if the arg is quoted)
        break
      } else {
        result.append(char)
      }
    }

    // E.g. "\"/opt/my ide/bin/idea.sh\" %f" gives /opt/my ide/bin/idea.sh. An unterminated quote
    // takes the rest of the string.
    return result.toString().toPath()
  }
}

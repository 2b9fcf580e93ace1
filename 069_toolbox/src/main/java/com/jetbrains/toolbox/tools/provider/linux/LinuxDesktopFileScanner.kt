/*
 * Finds installation directories of locally installed tools by reading Linux .desktop launcher
 * files. getPathsToScan walks each application directory, parses every .desktop file, and keeps
 * those accepted by at least one of the given filters. For a kept file, guessInstallationPath
 * derives a directory from its Exec entry, or from Icon when Exec is unusable. Exec text is
 * unescaped by unescapeDesktopEntry before extractPathFromExec cuts off arguments and quoting.
 * Failures are handled per file, so one unreadable or malformed file is logged and the scan moves
 * on to the next.
 */
package com.jetbrains.toolbox.tools.provider.linux

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.parseDesktopFile
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.io.IOException

class LinuxDesktopFileScanner(
    private val fileSystem: FileSystem,
    private val filters: List<LinuxDesktopFileFilter>,
) : LocalToolPathProvider {

    /**
     * Scans the applications directories for .desktop files whose content matches the provided filters,
     * and tries to derive the path of the installation directory from the "Exec" and/or "Icon" field.
     */
    override fun getPathsToScan(): List<PathToScan> = buildList {
        for (desktopFileParentPath in getDesktopFileParentPaths()) {
            Logger.debug("Looking for .desktop files in '$desktopFileParentPath'")

            // listOrNull gives null when the directory is missing or cannot be listed, so such a
            // directory is skipped silently.
            val desktopFileParentDirectoryContents = fileSystem.listOrNull(desktopFileParentPath) ?: continue
            for (desktopFilePath in desktopFileParentDirectoryContents) {
                // Only direct children are checked, and subdirectories are not descended into.
                if (!desktopFilePath.name.endsWith(".desktop")) continue

                Logger.trace("Parsing .desktop file '$desktopFilePath'")
                try {
                    val parsedFile = parseDesktopFile(fileSystem, desktopFilePath)

                    if (filters.any { it.predicate(parsedFile) }) {
                        // A matching file whose Exec and Icon yield no directory is dropped, and
                        // the inner loop moves to the next file.
                        val installationPath = guessInstallationPath(parsedFile) ?: continue
                        Logger.debug("Found installation path '$installationPath' in .desktop file '$desktopFilePath'")
                        add(PathToScan(path = installationPath, depth = 0))
                    }
                } catch (e: IOException) {
                    Logger.warn("Couldn't parse .desktop file '$desktopFilePath': ${e.message}")
                } catch (e: Exception) {
                    Logger.error(e, "Couldn't parse .desktop file '$desktopFilePath'")
                }
            }
        }
    }

    /**
     * A set is used, so ~/.gnome/apps is not listed twice if it is already one of the application
     * directories.
     */
    private fun getDesktopFileParentPaths() = buildSet {
        addAll(StandardPaths.applicationDirs)

        val gnomeApps = StandardPaths.home / ".gnome/apps"
        if (fileSystem.exists(gnomeApps)) {
            add(gnomeApps)
        }
    }

    private fun guessInstallationPath(desktopFileProperties: Map<String, String>): Path? {
        // An Exec that starts with the env BAMF_DESKTOP_FILE_HINT= wrapper is discarded rather
        // than parsed, which lets Icon decide instead.
        val execApp = desktopFileProperties["Exec"]
            ?.takeIf { !it.startsWith("env BAMF_DESKTOP_FILE_HINT=") }
            ?.trim()
            ?.let { unescapeDesktopEntry(it) }
            ?.let { extractPathFromExec(it) }

        val iconApp = desktopFileProperties["Icon"]
            ?.let { unescapeDesktopEntry(it) }
            ?.toPath()

        // Exec wins whenever it yields a path, even one without a parent; in that case null is
        // returned and Icon is never tried.
        val potentialApp = execApp ?: iconApp ?: return null
        val appDir = potentialApp.parent ?: return null

        // For example, Exec "/opt/foo/bin/foo.sh %f" gives /opt/foo/bin/foo.sh, whose parent is
        // named bin, so /opt/foo is returned; "/opt/foo/foo" gives /opt/foo.
        return if (appDir.name == "bin") appDir.parent else appDir
    }

    /**
     * Maps the escapes \s, \n, \t, \r and \\ to their characters; any other escaped character is
     * dropped along with its backslash, and so is a trailing lone backslash. For example, a\sb
     * becomes "a b".
     */
    private fun unescapeDesktopEntry(entry: String) = buildString {
        var isEscaped = false
        for (c in entry) {
            when {
                isEscaped -> {
                    when (c) {
                        's' -> append(' ')
                        'n' -> append('\n')
                        't' -> append('\t')
                        'r' -> append('\r')
                        '\\' -> append('\\')
                        else -> { /* ignore invalid escapes */ }
                    }
                    isEscaped = false
                }

                c == '\\' -> isEscaped = true
                else -> append(c)
            }
        }
    }

    /**
     * Finds the first unescaped space, or the first closing `"` if the path is surrounded by quotes,
     * and then unescapes the path (resolving escaped spaces and quotes in quotation marks).
     */
    private fun extractPathFromExec(unescapedExecString: String): Path? {
        // A blank Exec has no path, so null lets the caller fall back to Icon.
        if (unescapedExecString.isBlank()) return null

        var isEscaped = false
        // With a leading quote, the path runs to the next unescaped quote; otherwise it ends at
        // the first unescaped space. For example, "/opt/my app/run" %u gives /opt/my app/run, and
        // /opt/app/run %U gives /opt/app/run.
        val shouldUnquote = unescapedExecString[0] == '"'
        val path = buildString {
            val snippet = if (shouldUnquote) unescapedExecString.substring(1) else unescapedExecString
            for (c in snippet) {
                when {
                    // A backslash makes the next character literal, so /opt/my\ app/run yields
                    // /opt/my app/run and an escaped quote does not end a quoted path.
                    isEscaped -> {
                        isEscaped = false
                        append(c)
                    }

                    c == '\\' -> isEscaped = true
                    shouldUnquote && c == '"' -> break
                    // If there is no closing quote or space, the rest of the string is taken as
                    // the path.
                    !shouldUnquote && c == ' ' -> break
                    else -> append(c)
                }
            }
        }

        return path.toPath()
    }
}

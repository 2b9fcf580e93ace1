/*
 * Finds a writable directory for shell scripts that is already on the search path. On Linux it
 * tries a child of the user home and then a nested home child. On macOS it tries the fixed path in
 * strings[1]. Other platforms get null. The result is computed once, during construction, into
 * path.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * The default reads the environment variable named by strings[2]; an unset variable becomes an
 * empty string, so nothing matches.
 */
class ShellPathLocator(private val pathVariable: String = System.getenv(strings[2]) ?: "") {

    val path: String? = resolveWritablePath()

    private fun resolveWritablePath(): String? {
        val candidate = when {
            PlatformEnvironment.instance.isLinux -> findHomeBinPath()
            PlatformEnvironment.instance.isMac -> getDefaultPath()
            else -> null
        }
        // A candidate is kept only if it is an exact entry of the variable, so an entry that
        // differs in form, such as one with a trailing slash, does not match.
        return candidate?.takeIf { isOnPathVariable(it) }
    }

    private fun findHomeBinPath(): String? {
        val localBin = FileUtils.resolveChild(ToolboxPaths.userHome, strings[3])
        // The canonical path is returned so it can be compared with the variable's entries.
        if (isWritableDirectory(localBin)) return localBin.canonicalPath

        val zshLocalBin = FileUtils.resolveChild(FileUtils.resolveChild(ToolboxPaths.userHome, strings[5]), strings[4])
        if (isWritableDirectory(zshLocalBin)) return zshLocalBin.canonicalPath

        return null
    }

    private fun getDefaultPath(): String? {
        val usrLocalBin = strings[1]
        return usrLocalBin.takeIf { isWritableDirectory(File(it)) }
    }

    /**
     * Both checks are required; a writable plain file or a read-only directory is rejected.
     */
    private fun isWritableDirectory(file: File): Boolean = file.isDirectory && file.canWrite()

    private fun isOnPathVariable(value: String): Boolean {
        val separator = if (PlatformEnvironment.instance.isWindows) ';' else ':'
        return pathVariable.split(separator).contains(value)
    }

    companion object {
        internal val strings = arrayOf<String>(
            "?\bs\u0016\u001d7\u0006\u0003",
            "\u000f\u0018N\$Eg.",
            "\u0003\\Ih",
            "lO",
            "\u0007\"",
            "\u0000\u001d7\u0006\u0003"
        )
    }
}

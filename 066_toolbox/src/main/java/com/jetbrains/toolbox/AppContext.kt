/*
 * Works out the per-OS filesystem locations the app uses and finds executables on the search path.
 * Every path piece comes from system properties, environment variables or a shared string table
 * read by index. The properties are computed once, top to bottom, when the object is first
 * touched, so later values such as dataDir, binDir and existingDirs depend on earlier ones being
 * declared first. Most of them throw IllegalStateException during initialization when no OS flag
 * matches.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.oj
import com.sun.jna.platform.win32.ok
import java.io.File
import kotlin.b.k

object AppContext {

    /**
     * Each path below reads this table by position, so moving an entry changes every path that
     * uses its index.
     */
    private val strings = ApplicationStrings.decodedStrings

    val userHome: File = File(System.getProperty(strings[43]))

    /**
     * Windows and Linux prefer an environment variable and fall back to a home-relative path,
     * while macOS always builds from the home path.
     */
    private val dataRootPath: String = when {
        OsType.isWindows -> System.getenv(strings[19]) ?: (userHome.canonicalPath + strings[33])
        OsType.isMac -> userHome.canonicalPath + strings[9]
        OsType.isLinux -> System.getenv(strings[41]) ?: (userHome.canonicalPath + strings[27])
        else -> throw IllegalStateException(strings[31])
    }

    val configDir: File = when {
        OsType.isLinux -> {
            userHome.resolve(strings[15]).resolve(strings[50]).resolve(strings[56])
        }
        OsType.isWindows -> {
            File(dataRootPath).resolve(strings[21]).resolve(strings[51]).resolve(strings[44]).resolve(strings[13])
        }
        OsType.isMac -> {
            // On macOS the config directory is taken straight from the table rather than resolved
            // under the home directory.
            File(strings[49])
        }
        else -> throw IllegalStateException(strings[36])
    }

    val dataHomePath: String = when {
        // On Windows a null result from the call falls back to a home-relative path.
        OsType.isWindows -> ok.a(oj.F) ?: (userHome.canonicalPath + strings[39])
        OsType.isMac -> userHome.canonicalPath + strings[42]
        OsType.isLinux -> System.getenv(strings[20]) ?: (userHome.canonicalPath + strings[1])
        else -> throw IllegalStateException(strings[36])
    }

    /**
     * Outside Windows this is empty, so cacheDir there is built from the two table segments alone
     * and is a relative path.
     */
    private val cacheHomePath: String = if (OsType.isWindows) ok
        .a(oj.E) ?: (userHome.canonicalPath + strings[55])
                                        else "";

    private val toolboxDir = File(dataRootPath).resolve(strings[46]).resolve(strings[34])

    private val toolboxDirPath = toolboxDir.absolutePath

    val dataDir: File = File(dataHomePath).resolve(strings[7]).resolve(strings[47])

    val cacheDir: File = File(cacheHomePath).resolve(strings[7]).resolve(strings[47])

    val dataDirPath: String = dataDir.absolutePath

    /**
     * On Windows executables live in the same directory as the data files.
     */
    val binDir: File = when {
        OsType.isLinux -> {
            File(System.getenv(strings[14]) ?: (userHome.canonicalPath + strings[32]))
        }
        OsType.isMac -> {
            userHome.resolve(strings[29]).resolve(strings[37])
        }
        OsType.isWindows -> {
            dataDir
        }
        else -> throw IllegalStateException(strings[36])
    }

    private val logDir: File = when {
        OsType.isLinux -> {
            // The Linux fallback joins a table prefix with the value of a system property.
            File(System.getenv(strings[28]) ?: "${strings[25]}${System.getProperty(strings[11])}")
        }
        OsType.isMac -> {
            userHome.resolve(strings[52]).resolve(strings[23])
        }
        OsType.isWindows -> {
            userHome
        }
        else -> throw IllegalStateException(strings[36])
    }

    val settingsDir: File = userHome.resolve(strings[2])

    val parentDir: File = when {
        OsType.isWindows -> OsType.appDataDir.parentFile
        // On macOS the property's path is walked up two levels before use.
        OsType.isMac -> File(System.getProperty(strings[8])).parentFile.parentFile
        else -> File(System.getProperty(strings[0]))
    }

    val updatesDir: File = if (OsType.isMac) parentDir.resolve(strings[10]).resolve(strings[53]).resolve(strings[48])
    else parentDir.resolve(strings[45])

    // Existing subdirectories of the search directories, followed by the config directory.
    val existingDirs =
        getSearchDirs().map { File(it, strings[54]) }.filter { it.exists() }.plusElement(configDir)

    val tempDir = File(System.getProperty(strings[22]))

    /**
     * An existing path given as-is wins before any search-path entry, and search-path entries are
     * tried in their listed order; returns null when nothing exists.
     */
    fun findExecutable(executable: String): File? {
        File(executable).let { if (it.exists()) return it }

        for (path in System.getenv(strings[12]).split(File.pathSeparator)) {
            var file = File(path, executable)

            // On Windows only the names with an executable extension are tried.
            if (OsType.isWindows) {
                for (extension in System.getenv(strings[40]).split(File.pathSeparator)) {
                    file = File(path, executable + extension)
                    if (file.exists()) return file
                }
            }

            if (file.exists()) return file
        }

        return null
    }

    // Falls back to the given defaults when the variable is unset or empty.
    private fun splitEnvPaths(env: String, vararg default: String): List<File> {
        // A variable that is set but whose entries are all filtered out yields an empty list, not
        // the defaults; only entries containing '/' that exist on disk survive.
        return System.getenv(env).takeIf { !it.isNullOrEmpty() }?.split(File.pathSeparator)
            ?.filter { it.isNotEmpty() && it.contains('/') }
            ?.k()
            ?.map { File(it) }
            ?.filter { it.exists() } ?: default.map { File(it) }
    }

    /**
     * The defaults are not checked for existence here; existingDirs filters them later.
     */
    fun getSearchDirs(): List<File> = splitEnvPaths(strings[38], strings[24], strings[18])
}

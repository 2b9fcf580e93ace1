/*
 * Resolves the per-platform directories once, on first use of the object: data, cache, config,
 * bin, temporary, install and library search locations. Each is built from system properties,
 * environment variables that override defaults under the home directory, and a string table
 * decoded at startup. Kotlin runs object property initializers and the init block top to bottom,
 * so later paths can reuse earlier ones. On an operating system that PlatformInfo does not report
 * as Windows, Mac or Linux, error throws and the object fails to initialize. findOnPath looks up a
 * file name in the directories listed in an environment variable.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
import java.io.File
import kotlin.b.k

@Suppress("DEPRECATION", "MemberVisibilityCanBePrivate")
object AppPaths {

    /**
     * This must stay the first property, because every initializer below indexes this table and
     * any reader placed above it would see null.
     */
    private val strings: Array<String> = decodeStrings()

    val homeDirectory = File(System.getProperty(strings[24]))
    /**
     * On Windows and Linux a set environment variable wins, and a null result falls back to a
     * suffix on the canonical home path; on Mac the home-based path is always used.
     */
    private val dataDirectoryPath: String = when {
        PlatformInfo.isWindows -> {
            System.getenv(strings[45]) ?: (homeDirectory.canonicalPath + strings[17])
        }
        PlatformInfo.isMac -> {
            homeDirectory.canonicalPath + strings[27]
        }
        PlatformInfo.isLinux -> {
            System.getenv(strings[44]) ?: (homeDirectory.canonicalPath + strings[37])
        }
        else -> {
            error(strings[5])
        }
    }
    private val dataDirectory = File(dataDirectoryPath).resolve(strings[36]).resolve(strings[49])
    private val dataDirectoryAbsolutePath = dataDirectory.absolutePath
    val cacheDirectory: File
    val configDirectoryPath: String
    val configDirectory: File
    val configDirectoryAbsolutePath: String
    val binDirectory: File
    val tmpDirectory: File
    val installRootDirectory: File
    val installDirectory: File
    val libraryDirectories: List<File>
    val currentDirectory = File(System.getProperty(strings[20]))

    private val downloadedLogPackageParentDirectory: File

    /**
     * This is a getter, so the directory list is recomputed on every access instead of being
     * stored.
     */
    val searchDirectories: List<File>
        get() = getExistingEnvDirs(strings[29], strings[11], strings[26])

    /**
     * Order matters here: the Windows bin directory reuses configDirectory, installDirectory
     * builds on installRootDirectory, and libraryDirectories both reads searchDirectories and
     * appends cacheDirectory.
     */
    init {
        cacheDirectory = if (PlatformInfo.isLinux) {
            homeDirectory.resolve(strings[21]).resolve(strings[23]).resolve(strings[48])
        } else if (PlatformInfo.isWindows) {
            File(dataDirectoryPath).resolve(strings[18]).resolve(strings[8]).resolve(strings[13]).resolve(strings[19])
        } else if (PlatformInfo.isMac) {
            File(strings[16])
        } else
            error(strings[55])

        configDirectoryPath = when {
            PlatformInfo.isWindows -> {
                // A null result falls back to a suffix on the canonical home path.
                rA.a(rz.F) ?: (homeDirectory.canonicalPath + strings[30])
            }
            PlatformInfo.isMac -> {
                homeDirectory.canonicalPath + strings[52]
            }
            PlatformInfo.isLinux -> {
                System.getenv(strings[43]) ?: (homeDirectory.canonicalPath + strings[2])
            }
            else -> {
                error(strings[55])
            }
        }

        configDirectory = File(configDirectoryPath).resolve(strings[50]).resolve(strings[15])

        configDirectoryAbsolutePath = configDirectory.absolutePath

        binDirectory = if (PlatformInfo.isLinux) {
            File(System.getenv(strings[31]) ?: (homeDirectory.canonicalPath + strings[40]))
        } else if (PlatformInfo.isMac) {
            homeDirectory.resolve(strings[33]).resolve(strings[7])
        } else if (PlatformInfo.isWindows) {
            configDirectory
        } else
            error(strings[55])

        downloadedLogPackageParentDirectory = if (PlatformInfo.isLinux) {
            // The fallback joins a fixed prefix directly to a system property value, with no
            // separator added here.
            File(System.getenv(strings[12]) ?: (strings[53] + System.getProperty(strings[35])))
        } else if (PlatformInfo.isMac) {
            homeDirectory.resolve(strings[1]).resolve(strings[28])
        } else if (PlatformInfo.isWindows) {
            homeDirectory
        } else
            error(strings[55])

        tmpDirectory = homeDirectory.resolve(strings[3])
        installRootDirectory = if (PlatformInfo.isWindows) {
            // This uses PlatformInfo.dataDirectory, not this object's private dataDirectory.
            PlatformInfo.dataDirectory.parentFile
        } else if (PlatformInfo.isMac) {
            // On Mac the install root is two levels above the directory named by the system
            // property.
            File(System.getProperty(strings[42])).parentFile.parentFile
        } else File(System.getProperty(strings[9]))
        installDirectory = if (PlatformInfo.isMac) {
            installRootDirectory.resolve(strings[39]).resolve(strings[46]).resolve(strings[4])
        } else installRootDirectory.resolve(strings[51])
        // Only library subfolders that exist are kept; cacheDirectory is always appended last,
        // whether it exists or not.
        libraryDirectories = searchDirectories.map { File(it, strings[25]) }
            .filter { it.exists() }.plus(cacheDirectory)
    }

    /**
     * Returns the name as given if it exists, whether absolute or relative to the working
     * directory; otherwise returns the first match in each listed directory in order, or null.
     */
    fun findOnPath(file: String): File? {
        File(file).also {
            if (it.exists()) {
                return it
            }
        }

        System.getenv(strings[41]).split(File.pathSeparator).forEach {
            var candidate = File(it, file)
            // On Windows, each directory returns the first existing name plus extension.
            if (PlatformInfo.isWindows) {
                // try every executable extension listed in the environment
                for (ext in System.getenv(strings[6])
                    .split(File.pathSeparator)) {
                    candidate = File(it, file + ext)
                    if (candidate.exists())
                        return candidate
                }
            }
            // On other platforms, this checks the bare name in the directory.
            if (candidate.exists())
                return candidate
        }
        return null
    }

    /**
     * When the variable is unset or empty, the fallbacks are returned without any existence check;
     * otherwise only non-empty entries that pass the filter and exist on disk are kept.
     */
    private fun getExistingEnvDirs(envVar: String, vararg fallbacks: String): List<File> {
        val env = System.getenv(envVar)
        return if (env.isNullOrEmpty()) {
            fallbacks.map { File(it) }
        } else {
            env.split(*charArrayOf()).filter { it.isNotEmpty() && it.a('/') }
                .k()
                .map { File(it) }
                .filter { it.exists() }
        }
    }

    // Builds the string table from two encoded blocks, each made of length-prefixed segments
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(56)
        val count = decodeBlock("", '\u0015', 127, decoded, 0)
        // The second block starts at the index where the first one stopped, so the table fills
        // without gaps.
        decodeBlock("", '\u0012', 99, decoded, count)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    /**
     * The first segment's length comes from firstLength, and each later length is the char just
     * before its segment. For example, with firstLength 2 and a 6-char block whose char 2 has code
     * 3, the segments are chars 0–1 and 3–5, and it returns start + 2.
     */
    private fun decodeBlock(block: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var segmentLength = firstLength.code
        var position = 0
        while (true) {
            target[count++] = decodeChars(key, toChars(block.substring(position, position + segmentLength)))
            position += segmentLength
            if (position >= block.length) {
                return count
            }
            segmentLength = block[position].code
            position++
        }
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Single-char segments get an extra xor with 0x30 before the shared decoding step.
            chars[0] = (chars[0].code xor 0x30).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 indices; for example, index 9 gives 9 % 7 = 2, so mask 96.
            val mask = when (index % 7) {
                0 -> 81
                1 -> 17
                2 -> 96
                3 -> 63
                4 -> 26
                5 -> 59
                else -> 48
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}

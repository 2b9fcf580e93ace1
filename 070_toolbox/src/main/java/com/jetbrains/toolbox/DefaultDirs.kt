/*
 * Computes the per-OS filesystem locations (home, data, tools, install, backup, logs, app root and
 * binaries) once, when the object is first initialized, from system properties, environment
 * variables and fallbacks under the home directory. Every path fragment and variable name is read
 * from a string table that decodeStrings builds first. Kotlin runs the initializers in textual
 * order, so each property may use only those declared above it, and an unsupported OS makes
 * error() abort the whole initialization. findExecutable and getCandidateDirs do lookups against
 * the search-path environment variables.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.ol
import com.sun.jna.platform.win32.om
import java.io.File

object DefaultDirs {

    /**
     * Must stay first, because every later initializer indexes into this table.
     */
    private val strings: Array<String> = decodeStrings()

    val homeDir = File(System.getProperty(strings[24]))

    /**
     * On Windows and Linux an environment variable wins, with a home-relative path only when it is
     * unset. On any other OS, error() throws and the object cannot be used at all.
     */
    private val dataPath =
        if (OsInfo.isWindowsOs()) {
            System.getenv(strings[13]) ?: "${homeDir.canonicalPath}${strings[52]}"
        } else if (OsInfo.isMacOs()) {
            "${homeDir.canonicalPath}${strings[35]}"
        } else if (OsInfo.isLinuxOs()) {
            System.getenv(strings[53]) ?: "${homeDir.canonicalPath}${strings[25]}"
        } else {
            error(strings[6])
        }

    private val toolboxDir = File(dataPath).resolve(strings[17]).resolve(strings[10])

    private val toolboxDirPath = toolboxDir.absolutePath

    /**
     * On macOS this is a fixed path, not one derived from homeDir or dataPath.
     */
    val toolsDir: File =
        if (OsInfo.isLinuxOs()) {
            homeDir.resolve(strings[49]).resolve(strings[22]).resolve(strings[45])
        } else if (OsInfo.isWindowsOs()) {
            File(dataPath)
                .resolve(strings[18])
                .resolve(strings[2])
                .resolve(strings[50])
                .resolve(strings[16])
        } else if (OsInfo.isMacOs()) {
            File(strings[48])
        } else {
            error(strings[12])
        }

    val localAppDataPath: String = if (OsInfo.isWindowsOs()) {
        // Uses om.a(ol.F), with a home-relative path when that yields null.
        om.a(ol.F) ?: "${homeDir.canonicalPath}${strings[47]}"
    } else if (OsInfo.isMacOs()) {
        "${homeDir.canonicalPath}${strings[28]}"
    } else if (OsInfo.isLinuxOs()) {
        System.getenv(strings[26]) ?: "${homeDir.canonicalPath}${strings[9]}"
    } else {
        error(strings[12])
    }

    /**
     * Only Windows computes a real value here, so roamingDataDir is meaningful only on Windows.
     */
    private val roamingAppDataPath = if (OsInfo.isWindowsOs()) {
        om.a(ol.E) ?: "${homeDir.canonicalPath}${strings[31]}"
    } else {
        ""
    }

    /**
     * Declared before installDir, which reuses it on Windows.
     */
    val localDataDir = File(localAppDataPath).resolve(strings[33]).resolve(strings[30])

    val roamingDataDir = File(roamingAppDataPath).resolve(strings[33]).resolve(strings[30])

    val localDataDirPath: String = localDataDir.absolutePath

    val installDir = if (OsInfo.isLinuxOs()) {
        File(System.getenv(strings[3]) ?: "${homeDir.canonicalPath}${strings[27]}")
    } else if (OsInfo.isMacOs()) {
        homeDir.resolve(strings[37]).resolve(strings[19])
    } else if (OsInfo.isWindowsOs()) {
        localDataDir
    } else {
        error(strings[12])
    }

    private val backupDir = if (OsInfo.isLinuxOs()) {
        // This Linux fallback concatenates a fixed prefix with a system property instead of
        // resolving under homeDir.
        File(System.getenv(strings[23]) ?: "${strings[44]}${System.getProperty(strings[55])}")
    } else if (OsInfo.isMacOs()) {
        homeDir.resolve(strings[5]).resolve(strings[54])
    } else if (OsInfo.isWindowsOs()) {
        homeDir
    } else {
        error(strings[12])
    }

    val logsDir: File = homeDir.resolve(strings[7])

    val appRootDir: File
    val binariesDir: File

    /**
     * appRootDir needs several steps on macOS: it climbs two parents up from a system-property
     * path. binariesDir is assigned second because it resolves under appRootDir.
     */
    init {
        appRootDir = if (OsInfo.isWindowsOs()) {
            OsInfo.getToolboxDir().parentFile
        } else if (OsInfo.isMacOs()) {
            var tmpFile = File(System.getProperty(strings[29]))
            tmpFile = tmpFile.parentFile
            tmpFile.parentFile
        } else {
            File(System.getProperty(strings[39]))
        }

        binariesDir = if (OsInfo.isMacOs()) {
            appRootDir.resolve(strings[36]).resolve(strings[20]).resolve(strings[46])
        } else {
            appRootDir.resolve(strings[8])
        }
    }

    /**
     * Each candidate directory gets one fixed child and is kept only if that child exists, while
     * toolsDir is appended without a check. The list is fixed at initialization, so directories
     * created later are missed.
     */
    val existingDirs = getCandidateDirs().map { File(it, strings[43]) }.filter { it.exists() }.plus(toolsDir)

    val systemPropertyDir = File(System.getProperty(strings[32]))

    /**
     * Tries the name as given (relative to the working directory) first, then each entry of the
     * search path, returning the first match or null. On Windows each listed extension is
     * appended, for example "tool" plus ".exe".
     */
    fun findExecutable(executable: String): File? {
        val file = File(executable)

        if (file.exists()) {
            return file
        }

        val dirs = System.getenv(strings[34]).split(File.pathSeparator)
        for (path in dirs) {
            var tentativeFile = File(path, executable)
            if (OsInfo.isWindowsOs()) {
                //windows has executable extensions so we check each one of them for the given file name
                val executableExtensions = System.getenv(strings[40]).split(File.pathSeparator)

                for (executableExtension in executableExtensions) {
                    val qualifiedFileName = executable + executableExtension
                    tentativeFile = File(path, qualifiedFileName)
                    if (tentativeFile.exists()) {
                        return tentativeFile
                    }
                }
            }

            if (tentativeFile.exists()) {
                return tentativeFile
            }
        }

        return null
    }

    /**
     * Defaults apply when the variable is unset or empty and are not existence-checked. Otherwise,
     * for example "a:/opt/x:/opt/x" drops "a" for lacking '/', keeps "/opt/x" once, and then keeps
     * it only if it exists.
     */
    private fun getDirsFromEnv(names: String, vararg defaults: String): List<File> {
        val env = System.getenv(names)

        return if (env.isNullOrEmpty()) {
            defaults.map { File(it) }
        } else {
            env.split(File.pathSeparatorChar)
                .filter {
                    it.isNotEmpty() && it.contains('/')
                }.distinct()
                .map { File(it) }
                .filter { it.exists() }
        }
    }

    fun getCandidateDirs(): List<File> {
        return getDirsFromEnv(strings[4], strings[51], strings[15])
    }

    // Two length-prefixed blobs: segments of the first are unmasked with key 52, of the second with key 115
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Sized for exactly 57 entries; the final cast assumes every slot was filled.
        val decoded = arrayOfNulls<String>(57)
        var index = 0
        var blob = ""
        var length = blob.length
        var segmentLength = 10
        var position = -1
        var key = 52
        var secondBlob = false
        // Each segment's length is the character just after the previous segment. For example,
        // position -1 becomes 0, [0,10) is read, position becomes 10, blob[10] gives the next
        // length, and the next position++ skips that length character.
        while (true) {
            position++
            decoded[index++] = unmask(key, toMaskedChars(blob.substring(position, position + segmentLength)))
            position += segmentLength
            if (position < length) {
                segmentLength = blob[position].code
                continue
            }
            // Ends after the second blob; finishing the first switches to the second blob's
            // starting length and key.
            if (secondBlob) {
                break
            }
            blob = ""
            length = blob.length
            segmentLength = 9
            position = -1
            key = 115
            secondBlob = true
        }
        return decoded as Array<String>
    }

    private fun toMaskedChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        // Single-character segments get an extra XOR with 0x54 before unmasking.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x54).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Masks cycle every 7 characters and are combined with the key, so with key 52
            // character 0 is XORed with 52 xor 75 = 127, and with key 115 with 56.
            val mask = when (i % 7) {
                0 -> 75
                1 -> 94
                2 -> 127
                3 -> 104
                4 -> 127
                5 -> 36
                else -> 84
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}

/*
 * Detects the operating system once, through JNA, and exposes fixed facts about this process:
 * platform name and suffix, pid, OS booleans and three environment values. All of these are set in
 * the object's init block. The string table must be decoded first, because every other initializer
 * reads it. The data directory, the charset and the libc version are computed each time from the
 * OS flags, and the data directory and charset defer to other path helpers.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.sun.jna.Platform
import java.io.File
import java.nio.charset.Charset
import org.tinylog.a.W7

object PlatformInfo {
    private val stringTable: Array<String>

    val platformName: String

    val systemProperty
        get() = System.getProperty(stringTable[0])

    val systemPropertyPath: FilePath
        get() = FilePath(systemProperty)

    val platformSuffix: String

    val pid: Long

    var userHome: String
        private set

    val isMac: Boolean

    val isLinux: Boolean

    val isWindows: Boolean

    val primaryEnvValue: String

    private val secondaryEnv: String

    private val tertiaryEnv: String

    val isEnvMarker: Boolean

    init {
        stringTable = decodeStrings()
        userHome = stringTable[11]
        // On an OS other than Linux, Mac or Windows, this throws, so loading the object fails.
        // platformSuffix below falls back to a default instead.
        platformName = when {
            Platform.isLinux() -> stringTable[1]
            Platform.isMac() -> stringTable[9]
            Platform.isWindows() -> stringTable[17]
            else -> throw IllegalStateException(stringTable[10])
        }
        platformSuffix = when {
            Platform.isLinux() -> stringTable[5]
            Platform.isMac() -> stringTable[15]
            Platform.isWindows() -> stringTable[12]
            else -> stringTable[8]
        }
        // The pid comes from ProcessHandle and is read once per JVM.
        pid = ProcessHandle.current().pid()
        userHome = stringTable[13]

        isMac = Platform.isMac()
        isLinux = Platform.isLinux()
        isWindows = Platform.isWindows()
        
        // Unset variables become empty strings, so these fields are never null.
        primaryEnvValue = System.getenv(stringTable[14]) ?: ""
        
        secondaryEnv = System.getenv(stringTable[6]) ?: ""
        tertiaryEnv = System.getenv(stringTable[7]) ?: ""

        // Substring test on the third environment value; it is false when that variable is unset.
        isEnvMarker = tertiaryEnv.contains(stringTable[3])
    }
    
    val libcVersion: String
        get() {
            // libc is only queried on Linux. Elsewhere, or when the native call throws, the empty
            // string is returned after logging.
            if (isLinux) {
                try {
                    return LibC.INSTANCE.gnu_get_libc_version()
                } catch (throwable: Throwable) {
                    W7.i.d(throwable, stringTable[2])
                }
            }
            return ""
        }

    fun getDataDirectory(): File {
        if (isWindows) {
            // Windows uses the current process path; other systems use the app install directory.
            return File(PlatformPaths.currentProcessPath)
        } else {
            return AppPaths.installDir
        }
    }

    val charset: Charset
        get() = if (isWindows) PlatformPaths.charset else Charset.defaultCharset()

    // Splits two length-prefixed blobs into segments and decodes each one into the table.
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(18)
        var count = 0
        var blob = ""
        var length = blob.length
        var segmentLength = 10
        var key = 13
        var onSecondBlob = false
        var index = -1
        while (true) {
            index++
            table[count++] = xdecode(key, unmask(blob.substring(index, index + segmentLength)))
            index += segmentLength
            if (index < length) {
                // The character after each segment gives the length of the next one.
                segmentLength = blob[index].code
            } else if (onSecondBlob) {
                break
            } else {
                blob = ""
                length = blob.length
                segmentLength = 17
                key = 69
                index = -1
                onSecondBlob = true
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Single-character segments get an extra xor before decoding.
    private fun unmask(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x73).toChar()
        }
        return chars
    }

    private fun xdecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The salt cycles every 7 positions. With key 13 at position 0, the xor mask is 13 xor
            // 76 = 65.
            val salt = when (i % 7) {
                0 -> 76
                1 -> 115
                2 -> 2
                3 -> 117
                4 -> 104
                5 -> 64
                else -> 115
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}

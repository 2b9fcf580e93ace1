/*
 * A singleton of platform facts, most read once when the object initializes. The OS folder name
 * and the process name are picked with JNA Platform checks, and the environment variables fall
 * back to empty strings. Some values, such as jvmProperty, libcVersion, defaultDir and
 * defaultCharset, are computed again on each access. Every table lookup needs strings, which is
 * set first.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.sun.jna.Platform
import java.io.File
import java.nio.charset.Charset
import org.tinylog.a.W7

object PlatformInfo {
    /**
     * This must stay the first property, because the initializers below run in declaration order
     * and read this table.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * On an unsupported OS, error() throws during object initialization, so no member of
     * PlatformInfo can be used.
     */
    val platformFolder: String =
        when {
            Platform.isLinux() -> strings[4]
            Platform.isMac() -> strings[14]
            Platform.isWindows() -> strings[15]
            else -> error(strings[2])
        }

    val jvmProperty
        get() = System.getProperty(strings[12])

    val systemPropertyHolder: Version2
        get() = Version2(jvmProperty)

    val processName: String =
        when {
            Platform.isLinux() -> strings[13]
            Platform.isMac() -> strings[10]
            Platform.isWindows() -> strings[0]
            else -> strings[5]
        }

    val pid = ProcessHandle.current().pid()

    val userHome: String = strings[7]
    val isMac = Platform.isMac()

    val isLinux = Platform.isLinux()

    val isWindows = Platform.isWindows()

    /**
     * A missing variable becomes an empty string here, not null.
     */
    val homeEnv: String = System.getenv(strings[11]).orEmpty()

    private val dataEnv: String = System.getenv(strings[1]).orEmpty()

    private val toolboxEnv: String = System.getenv(strings[17]).orEmpty()

    /**
     * This is a substring check on the environment value, so an empty variable gives false.
     */
    val isContainerized = strings[6] in toolboxEnv

    val libcVersion: String
        get() =
            if (isLinux) {
                // The native call runs only on Linux. A failure is logged and gives an empty
                // string instead of throwing.
                runCatching { LibC.INSTANCE.gnu_get_libc_version() }
                    .getOrElse { t -> W7.i.d(t, strings[16]); "" }
            } else ""

    val defaultDir: File
        get() = if (isWindows) File(WindowsShell.getCurrentProcessPath()) else AppPaths.updateDir

    val defaultCharset: Charset
        get() = if (isWindows) WindowsShell.charset else Charset.defaultCharset()

    // Builds the string table from two encoded blocks of length-prefixed chunks.
    private fun decodeStrings(): Array<String> {
        // Holds 18 entries, filled by the same two-block chunk walk as the installer's table but
        // with different keys and lengths.
        val result = arrayOfNulls<String>(18)
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 7
        var pos = -1
        var key = 39
        var lastPart = false
        while (true) {
            pos++
            result[count++] = decode(key, unmask(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
                continue
            }
            if (lastPart) break
            data = ""
            length = data.length
            chunk = 27
            pos = -1
            key = 69
            lastPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unmask(value: String): CharArray {
        val chars = value.toCharArray()
        // Single-character chunks get an extra XOR with 0x78.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x78).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 109
                1 -> 120
                2 -> 1
                3 -> 42
                4 -> 98
                5 -> 115
                else -> 120
            }
            // Each character is XORed with the key XOR a mask that repeats every 7 indices.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}

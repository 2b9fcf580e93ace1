/*
 * Detects the host platform through JNA and exposes process, environment and OS facts as
 * properties of one object. Every literal it uses comes from a table of encoded strings decoded at
 * class load. decodeStrings walks length-prefixed chunks through decodeSegment and XOR-decodes
 * each one in decode, so strings must be initialized before any other property that reads it. Some
 * values are computed once eagerly, arch and isArmMac lazily on first read, and storagePath,
 * charset and glibc again on every access.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.model.Version
import com.sun.jna.Platform
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.charset.Charset

object AppEnvironment {
    // String constants are kept encoded and decoded once at class load.
    private val strings: Array<String> = decodeStrings()

    /**
     * On a platform that is neither Linux, macOS nor Windows this throws while the object
     * initializes, so any first access to AppEnvironment fails there.
     */
    val execName = when {
        Platform.isLinux() -> strings[10]
        Platform.isMac() -> strings[12]
        Platform.isWindows() -> strings[5]
        else -> throw IllegalStateException(strings[4])
    }

    val installDirName = when {
        Platform.isLinux() -> strings[15]
        Platform.isMac() -> strings[13]
        Platform.isWindows() -> strings[7]
        else -> strings[0]
    }

    /**
     * Holds the current process id, not a clock reading; installBinary passes it on as a launch
     * argument.
     */
    val startTime: Long = ProcessHandle.current().pid()

    private val archHolder: Lazy<String> = lazy { TranslatedArchProvider.getArchitecture() }
    val arch: String get() = archHolder.value

    val isMac: Boolean = Platform.isMac()

    private val armHolder: Lazy<Boolean> = lazy { isMac && MacOsCheck.isMacOs() }
    val isArmMac: Boolean get() = armHolder.value

    val isLinux: Boolean = Platform.isLinux()
    val isWindows: Boolean = Platform.isWindows()
    private val isArm64: Boolean = Platform.isARM() && Platform.is64Bit()

    val envPathA: String = System.getenv(strings[14]) ?: ""
    private val envPathB: String = System.getenv(strings[3]) ?: ""
    private val envPathC: String = System.getenv(strings[8]) ?: ""
    /**
     * With the variable unset, envPathC is empty and this check is false.
     */
    val isInSandbox: Boolean = envPathC.contains(strings[11])

    val userDir get() = System.getProperty(strings[1])
    val userDirVersion: Version get() = Version(userDir)

    val glibc: String
        get() = if (isLinux) {
            try {
                // Only reached on Linux; any failure is logged and yields an empty string instead
                // of propagating.
                LibC.INSTANCE.gnu_get_libc_version()
            } catch (err: Throwable) {
                Logger.error(err, strings[6])
                ""
            }
        } else ""

    val storagePath: File
        get() = if (isWindows) File(Encoder.getCurrentProcessPath()) else AppHolder.appDir

    val charset: Charset
        get() = if (isWindows) Encoder.getCharset() else Charset.defaultCharset()

    private fun decodeStrings(): Array<String> {
        // The segments together must fill all 16 slots exactly: more chunks overflow the array,
        // and fewer leave nulls behind the unchecked cast.
        val table = arrayOfNulls<String>(16)
        var count = 0
        count = decodeSegment("", 7, 53, table, count)
        decodeSegment("", 19, 62, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Each segment starts with a chunk of the given length; every further chunk is prefixed by its length.
    private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var pos = 0
        var length = firstLength
        while (true) {
            // Example: with a first length of 7, chars 0 to 6 form the first chunk, the code of
            // char 7 gives the next length, and reading resumes at 8.
            table[count++] = decode(key, toKeyedChars(data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) return count
            length = data[pos].code
            pos++
        }
    }

    private fun toKeyedChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Single-character chunks get an extra XOR with 0x75 before the positional decode.
            chars[0] = (chars[0].code xor 0x75).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 99
                1 -> 94
                2 -> 39
                3 -> 64
                4 -> 83
                5 -> 44
                else -> 117
            }
            // Each char is XORed with key xor mask, where the mask cycles every 7 positions; for
            // key 53 at index 8, index mod 7 is 1, the mask is 94, and the char is XORed with 107.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/*
 * Detects the host operating system through JNA's Platform checks and exposes platform names,
 * directory names, environment-derived paths, process and user details and a charset as properties
 * of one singleton. Every text value comes from a private table that decodeStrings builds at
 * initialization. Object properties initialize in declaration order, so the table is declared
 * first and later properties can index it. Windows paths and charsets come from FileBytesReader,
 * while other systems use AppContext or JVM defaults.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.serialization.Version
import com.sun.jna.Platform
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.charset.Charset

object OsType {

    private val strings: Array<String> = decodeStrings()

    /**
     * On any system other than Linux, macOS or Windows this initializer throws, so the whole
     * object fails to initialize there.
     */
    val platformName: String = when {
        Platform.isLinux() -> strings[11]
        Platform.isMac()   -> strings[10]
        Platform.isWindows() -> strings[8]
        else -> throw IllegalStateException(strings[6])
    }

    /**
     * Unlike platformName, an unknown platform falls back to a table entry instead of failing.
     */
    val platformDirName: String = when {
        Platform.isLinux() -> strings[7]
        Platform.isMac() -> strings[15]
        Platform.isWindows() -> strings[14]
        else -> strings[0]
    }

    val processId: Long = ProcessHandle.current().pid()

    val userName: String by lazy {
        System.getProperty("user.name")
    }

    val isMac: Boolean = Platform.isMac()

    /**
     * Lazy because isLinux and isWslEnv are declared below. An eager initializer here would read
     * them before they are assigned and see false.
     */
    val isWsl: Boolean by lazy {
        isLinux && isWslEnv
    }

    val isLinux: Boolean = Platform.isLinux()

    val isWindows: Boolean = Platform.isWindows()

    private val isArm64: Boolean = Platform.isARM() && Platform.is64Bit()

    val xdgConfigHome: String = (System.getenv(strings[13])) ?: ""

    private val xdgDataHome: String = (System.getenv(strings[1])) ?: ""

    private val appDataDir: String = System.getenv(strings[5]) ?: ""

    val isWslEnv: Boolean = appDataDir.contains(strings[12])

    fun getJvmProperty() = System.getProperty(strings[9])

    fun getUserHomeDir(): Version {
        return Version(getJvmProperty())
    }

    /**
     * Returns an empty string off Linux and when the native call fails. Catching Throwable also
     * covers linkage errors from loading libc, which are logged rather than propagated.
     */
    fun getLibcVersion(): String {
        return if (isLinux) {
            try {
                LibC.INSTANCE.gnu_get_libc_version()
            } catch (ex: Throwable) {
                Logger.error(ex, strings[3])
                ""
            }
        } else {
            ""
        }
    }

    fun getAppDataDir(): File {
        return if (isWindows) {
            File(FileBytesReader.getCurrentProcessPath())
        } else {
            AppContext.updatesDir
        }
    }

    fun getCharset(): Charset {
        return if (isWindows) {
            FileBytesReader.getDefaultCharset()
        } else {
            Charset.defaultCharset()
        }
    }

    // Builds the string table from two encoded blocks of length-prefixed chunks.
    private fun decodeStrings(): Array<String> {
        // Sixteen slots; a seventeenth decoded chunk would overflow the array.
        val result = arrayOfNulls<String>(16)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 7
        var position = -1
        var key = 61
        var secondPart = false
        while (true) {
            // The loop starts at -1, so this step lands on the first chunk, and later on the
            // character after a length prefix. Example: a first chunk of 7 occupies 0..6, data[7]
            // holds the next length, and that chunk starts at 8.
            position++
            result[count++] = decodeString(key, prepareChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = data[position].code
                continue
            }
            if (secondPart) {
                break
            }
            // Once the first block runs out, the same loop decodes a second block with its own
            // starting length and key, then stops.
            data = ""
            length = data.length
            chunkLength = 7
            position = -1
            key = 53
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only single-character chunks get this extra XOR; longer chunks pass through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6d).toChar()
        }
        return chars
    }

    private fun decodeString(
        k: Int,
        s: CharArray
    ): String {
        for (i in s.indices) {
            // The mask cycles with period 7 by index and is XORed with the key. With k = 61,
            // character 0 is XORed with 61 xor 121 = 68.
            val j = when (i % 7) {
                0 -> 121
                1 -> 87
                2 -> 42
                3 -> 42
                4 -> 37
                5 -> 55
                else -> 109
            }
            s[i] = (s[i].code xor (k xor j)).toChar()
        }
        return s.concatToString().intern()
    }
}

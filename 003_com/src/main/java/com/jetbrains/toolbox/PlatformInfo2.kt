/*
 * Computes platform facts once for the whole process when the object is initialized: OS identity,
 * process id, some environment variables, and platform-specific directories and charset, all based
 * on JNA's Platform checks. The string table is declared first because Kotlin runs property
 * initializers and init blocks in declaration order, and every later property reads from it.
 * Windows lookups go to WindowsSystemHelper, and libc lookups go through the JNA LibC binding.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.sun.jna.Platform
import org.tinylog.a.W7
import java.io.File
import java.nio.charset.Charset

object PlatformInfo2 {

    private val strings: Array<String> = unpackStrings()

    /**
     * The init block below overwrites this first value, so after initialization baseDir holds the
     * later one; only this object can change it.
     */
    var baseDir: String = strings[3]
        private set

    /**
     * On any OS other than Linux, macOS or Windows, error throws IllegalStateException during
     * initialization, so the first access to PlatformInfo2 fails.
     */
    val osName: String = when {
        Platform.isLinux() -> strings[16]
        Platform.isMac() -> strings[13]
        Platform.isWindows() -> strings[17]
        else -> error(strings[1])
    }

    /**
     * Unlike osName, this falls back to a fourth table entry instead of throwing.
     */
    val platformId: String = if (Platform.isLinux()) {
        strings[4]
    } else if (Platform.isMac()) strings[7] else if (Platform.isWindows()) strings[11] else strings[12]

    val pid: Long = ProcessHandle.current().pid()

    init {
        baseDir = strings[14]
    }

    val isMac: Boolean = Platform.isMac()
    val isLinux: Boolean = Platform.isLinux()
    val isWindows: Boolean = Platform.isWindows()

    /**
     * Unset environment variables become empty strings, so these fields are never null.
     */
    val envHome: String = System.getenv(strings[5]) ?: ""
    private val envRoot: String = System.getenv(strings[2]) ?: ""
    private val envTemp: String = System.getenv(strings[0]) ?: ""
    val isTempUnderHome: Boolean = envTemp.contains(strings[9])

    fun getProperty() = System.getProperty(strings[8])

    fun getHomePath() = DottedVersion(this.getProperty())

    /**
     * glibc is queried only on Linux; a failure there is logged and returns an empty string, the
     * same result as on other systems.
     */
    fun getLibcVersion(): String = if (isLinux) {
        try {
            LibC.INSTANCE.gnu_get_libc_version()
        } catch (th: Throwable) {
            W7.i.d(th, strings[6])
            ""
        }
    } else ""

    /**
     * On Windows this is the current process path from WindowsSystemHelper; on other systems it is
     * the launcher directory.
     */
    fun getDataDir(): File = if (isWindows) File(
        WindowsSystemHelper.getCurrentProcessPath()
    ) else ToolboxPaths.getLauncherDir()

    /**
     * Computed again on every access: Windows asks WindowsSystemHelper, and other systems use the
     * JVM default charset.
     */
    val charset: Charset get() {
            if (isWindows) {
                return WindowsSystemHelper.getCharset()
            }
            val it = Charset.defaultCharset()
            return it
        }

    // Builds the string table from two encoded blobs of length-prefixed pieces.
    private fun unpackStrings(): Array<String> {
        val table = arrayOfNulls<String>(18)
        var index = 0
        var blob = ""
        var length = blob.length
        var chunk = 16
        var pos = -1
        var key = 125
        var secondBlob = false
        while (true) {
            // Uses the same length-prefixed walk as the handler's table, with its own first
            // lengths and keys for the two blobs.
            pos++
            val piece = blob.substring(pos, pos + chunk)
            table[index++] = decode(key, prepare(piece))
            pos += chunk
            if (pos < length) {
                chunk = blob[pos].code
                continue
            }
            if (secondBlob) {
                break
            }
            blob = ""
            length = blob.length
            chunk = 5
            pos = -1
            key = 101
            secondBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun prepare(piece: String): CharArray {
        val chars = piece.toCharArray()
        if (chars.size < 2) {
            // Only one-character pieces are changed, by flipping bit 0x14.
            chars[0] = (chars[0].code xor 0x14).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 29
                1 -> 124
                2 -> 6
                3 -> 68
                4 -> 72
                5 -> 100
                else -> 20
            }
            // The mask repeats every seven positions; for example, index 3 uses 68, so that char
            // is XORed with key XOR 68.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

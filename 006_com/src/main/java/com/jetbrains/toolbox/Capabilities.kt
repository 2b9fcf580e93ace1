/*
 * Reads host facts once, when the object initializes: OS-dependent names from its string table,
 * JNA platform checks, the process id and three environment variables. The user home property,
 * pathInfo, the libc version, the data directory and the charset are getters that are recomputed
 * on each access. The Mac arch and target checks are lazy, computed on first use and then cached.
 * Property initializers run in declaration order, so strings must stay first, or nativeDir and
 * osName would read the table before it is assigned.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.model.CapabilityType
import com.sun.jna.Platform
import java.io.File
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

internal object Capabilities {
    private val strings = buildStrings();
    /**
     * On an OS that is not Linux, Mac or Windows, this throws during object initialization, so the
     * first access to Capabilities fails with ExceptionInInitializerError.
     */
    val nativeDir: String = when {
        Platform.isLinux() -> {
            strings[14]
        }
        Platform.isMac() -> {
            strings[1]
        }
        Platform.isWindows() -> {
            strings[5]
        }
        else -> {
            throw IllegalStateException(strings[11])
        }
    }
    /**
     * Unlike nativeDir, an unknown OS falls back to a table entry instead of throwing.
     */
    val osName: String = when {
        Platform.isLinux() -> {
            strings[15]
        }
        Platform.isMac() -> {
            strings[12]
        }
        Platform.isWindows() -> {
            strings[0]
        }
        else -> {
            strings[4]
        }
    }
    val userHomeProperty
        get() = System.getProperty(strings[9])
    /**
     * Kotlin's default lazy is synchronized, so the first successful result is cached and shared
     * across threads.
     */
    private val lazyPathHolder = lazy {
        MacArchNameProvider.resolveArch()
    }
    private val lazyFlagHolder = lazy {
        MacOsCheck.isMacTarget()
    }
    val lazyPath: String
        get() {
            return lazyPathHolder.value
        }
    val isLazyFlagSet: Boolean
        get() {
            return lazyFlagHolder.value
        }
    val isMac = Platform.isMac()
    /**
     * True only when the JVM runs on 64-bit ARM.
     */
    private val isArm64 = Platform.isARM() && Platform.is64Bit()
    val isLinux = Platform.isLinux()
    val isWindows = Platform.isWindows()
    val pid = ProcessHandle.current().pid()
    /**
     * An unset variable becomes the empty string, so callers never see null.
     */
    val envHome: String = System.getenv(strings[2]) ?: ""
    private val envPath: String = System.getenv(strings[8]) ?: ""
    private val envTemp: String = System.getenv(strings[7]) ?: ""
    /**
     * Evaluated once at initialization, so later changes to the environment are not seen.
     */
    val envTempContainsMarker: Boolean = envTemp.contains(strings[6])
    val pathInfo: CapabilityType
        get() {
            return CapabilityType(userHomeProperty)
        }
    val libcVersion: String
        get() {
            // Non-Linux hosts get the empty string, and on Linux a failed libc call is logged and
            // also yields the empty string, so callers cannot tell the two cases apart.
            return if (isLinux) {
                try {
                    LibC.INSTANCE.gnu_get_libc_version()
                } catch (x: Throwable) {
                    Logger.error(x, strings[13])
                    ""
                }
            } else {
                ""
            }
        }
    val dataDirectory: File
        get() {
            // Recomputed on each access: on Windows from the current process path, elsewhere from
            // AppPaths.
            return if (isWindows) {
                File(WindowsShell.getCurrentProcessPath())
            } else {
                AppPaths.getInstallDataDir()
            }
        }
    val charset: Charset
        get() {
            return if (isWindows) {
                WindowsShell.getCharset()
            } else {
                Charset.defaultCharset()
            }
        }

    // The string table is stored encoded in length-prefixed segments, each with its own key.
    private fun buildStrings(): Array<String> {
        val table = ArrayList<String>()
        for ((data, key, firstLength) in listOf(Triple("", 95, 7), Triple("", 24, 5))) {
            // Uses the same piece layout as the installer's table; with firstLength 7, the second
            // piece's length char sits at index 7 and its data starts at index 8.
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table.add(decodeString(key, data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    break
                }
                length = data[pos].code
            }
        }
        return table.toTypedArray()
    }

    private fun decodeString(key: Int, piece: String): String {
        val chars = piece.toCharArray()
        // A one-char piece gets an extra XOR with 0x49 before the per-position pass.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x49).toChar()
        }
        for (index in chars.indices) {
            // For key 95 at index 0, the char is XORed with 95 xor 2 = 93, and the 7-mask cycle
            // starts again at index 7.
            val mask = when (index % 7) {
                0 -> 2
                1 -> 50
                2 -> 46
                3 -> 94
                4 -> 56
                5 -> 18
                else -> 73
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/*
 * Process-wide facts about the host: operating system and platform names, process id, CPU and
 * environment values, libc version, config directory and charset. Strings come from the table o,
 * which is declared first so it is filled before the properties below read it, since object
 * properties initialize in source order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.serialization.Version
import com.sun.jna.Platform
import java.io.File
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

@Suppress("SameParameterValue")
internal object Settings {

    private val o: Array<String> = decodeStrings()

    /**
     * Initialization of the whole object fails on a platform other than Linux, macOS or Windows,
     * so any first access to Settings there throws IllegalStateException.
     */
    val osName: String =
        if (Platform.isLinux()) {
            o[6]
        } else
            if (Platform.isMac()) {
                o[10]
            } else
                if (Platform.isWindows()) {
                    o[0]
                } else {
                    throw IllegalStateException(o[15])
                }

    /**
     * Unlike osName, an unknown platform falls back to a fixed entry instead of throwing.
     */
    val platformId: String =
        if (Platform.isLinux()) {
            o[9]
        } else
            if (Platform.isMac()) {
                o[12]
            } else
                if (Platform.isWindows()) {
                    o[4]
                } else
                    o[13]

    val processId: Long = ProcessHandle.current().pid()

    /**
     * Computed on the first call of getLazyPath and cached afterwards.
     */
    private val lazyPathSupplier: Lazy<String> = lazy {
        ArchitectureNameProvider.architectureName()
    }

    val isMacOs: Boolean = Platform.isMac()

    private val lazyFlagSupplier: Lazy<Boolean> = lazy {
        MacOsCheck.isMacOs()
    }

    val isLinuxOs: Boolean = Platform.isLinux()

    val isWindowsOs: Boolean = Platform.isWindows()

    private val isArm64: Boolean = Platform.isARM() && Platform.is64Bit()

    /**
     * Unset variables become empty strings, so the substring check in envFlag never sees null.
     */
    val envHome: String = System.getenv(o[14]) ?: ""

    private val envUser: String = System.getenv(o[3]) ?: ""

    private val envValue: String = System.getenv(o[7]) ?: ""

    private val envFlag: Boolean = envValue.contains(o[8])

    fun getAppProperty() = System.getProperty(o[11])

    fun getPathVersion(): Version = Version(getAppProperty())

    fun getLazyPath(): String = lazyPathSupplier.value

    fun isEnabledLazy(): Boolean = lazyFlagSupplier.value

    fun hasEnvFlag(): Boolean = envFlag

    /**
     * Recomputed on each read; outside Linux, or when the native call fails and the error is
     * logged, the result is an empty string.
     */
    val libcVersion: String get() {

        return if (isLinuxOs) {
            try {
                LibC.INSTANCE.gnu_get_libc_version()
            } catch (e: Throwable) {
                Logger.error(e, o[2])
                ""
            }
        } else {
            ""
        }
    }

    /**
     * Evaluated on each read: on Windows from the app path read through Registry, elsewhere
     * InstallPaths.versionsDir.
     */
    val configDir: File get() = if (isWindowsOs) File(
        Registry.Base64Encoder.getAppPath()
    ) else InstallPaths.versionsDir

    val charset: Charset get() = if (isWindowsOs) Registry.Base64Encoder.getCharset() else Charset.defaultCharset()

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val ss = arrayOfNulls<String>(16)
        var count = 0
        var s = ""
        var length = s.length
        var c = 7
        var i = -1
        var key = 49
        var secondPart = false
        while (true) {
            i++
            ss[count++] = decryptString(key, toXorKeyArray(s.substring(i, i + c)))
            i += c
            if (i < length) {
                c = s[i].code
                continue
            }
            if (secondPart) {
                return ss as Array<String>
            }
            s = ""
            length = s.length
            c = 19
            i = -1
            key = 5
            secondPart = true
        }
    }

    private fun toXorKeyArray(input: String): CharArray {
        val chars = input.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 104).toChar()
        }
        return chars
    }

    private fun decryptString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask is key xor a value picked by position mod 7; with key 49 at position 0 it
            // is 49 xor 20 = 37.
            val modKey = when (i % 7) {
                0 -> 20
                1 -> 55
                2 -> 83
                3 -> 66
                4 -> 126
                5 -> 28
                else -> 104
            }
            chars[i] = (chars[i].code xor (key xor modKey)).toChar()
        }
        val result = String(chars).intern()
        return result
    }
}

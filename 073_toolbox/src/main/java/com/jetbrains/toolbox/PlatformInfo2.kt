/*
 * Exposes facts about the running OS and process: platform names, process id, environment
 * settings, desktop session, libc version, home directory and charset. Properties without a getter
 * are computed once, in declaration order, when the object is first initialized. Properties with
 * get() are recomputed on every access. labels is declared first so that every later initializer
 * can read it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.serialization.Version
import com.sun.jna.Platform
import org.tinylog.b.VX
import java.io.File
import java.nio.charset.Charset

object PlatformInfo2 {
    private val labels: Array<String> = run {
        val decoded = arrayOfNulls<String>(17)
        var index = 0
        // Each block starts with a chunk of fixed length; every later chunk is prefixed by its length
        for ((encoded, firstLength, key) in listOf(Triple("", 16, 48), Triple("", 24, 42))) {
            var length = firstLength
            var pos = 0
            while (true) {
                // index runs on across both blocks, so the two blocks together fill the 17 slots.
                decoded[index++] = xorDecode(key, toXorChars(encoded.substring(pos, pos + length)))
                pos += length
                if (pos >= encoded.length) break
                length = encoded[pos].code
                pos++
            }
        }
        @Suppress("UNCHECKED_CAST")
        decoded as Array<String>
    }

    /**
     * On any system other than Linux, macOS or Windows, this throws during object initialization,
     * so no member can be used there. platformKind falls back to labels[12] instead of throwing.
     */
    val platformName: String = when {
        Platform.isLinux()   -> labels[16]
        Platform.isMac()     -> labels[10]
        Platform.isWindows() -> labels[3]
        else -> throw IllegalStateException(labels[1])
    }
    val platformKind: String = when {
        Platform.isLinux()   -> labels[11]
        Platform.isMac()     -> labels[13]
        Platform.isWindows() -> labels[5]
        else -> labels[12]
    }
    val processId: Long = ProcessHandle.current().pid()
    /**
     * The variable is read only on first access, and an unset variable becomes an empty string.
     */
    private val lazyDesktop = lazy {
        System.getenv("XDG_CURRENT_DESKTOP").orEmpty()
    }
    val isMac = Platform.isMac()

    /**
     * lazyDesktop is declared above, so it already exists when this initializer reads
     * desktopSession.
     */
    val isMacNative: Boolean = Platform.isMac() && desktopSession == labels[14]
    val isLinux: Boolean = Platform.isLinux()
    val isWindows = Platform.isWindows()
    /**
     * An unset variable becomes an empty string, not null.
     */
    val envSetting: String = System.getenv(labels[9]) ?: ""
    private val envOverride: String = System.getenv(labels[4]) ?: ""
    private val envPath: String = System.getenv(labels[0]) ?: ""
    val isSandboxed = envPath.contains(labels[2])
    val systemProperty get() = System.getProperty(labels[7])
    val systemPropertyValue: Version get() = Version(this.systemProperty)
    val desktopSession: String get() = lazyDesktop.value
    /**
     * On other systems this returns an empty string without calling LibC. On Linux, any Throwable
     * from the native call is logged and also gives an empty string.
     */
    val libcVersion: String get() = if (!isLinux) {
        ""
    } else {
        try {
            LibC.INSTANCE.gnu_get_libc_version()
        }
        catch (e: Throwable) {
            VX.j.d(e, labels[6])
            ""
        }
    }

    /**
     * Windows uses the current process image path, and other systems use AppPaths' toolsDir.
     */
    val homeDirectory: File get() = if (isWindows) {
        File(ExecutableInspector.getCurrentProcessImagePath())
    } else {
        AppPaths.getInstance().toolsDir
    }

    /**
     * Windows asks ExecutableInspector for the charset, and other systems use the JVM default.
     */
    val charset: Charset get() = if (isWindows) {
        ExecutableInspector.getCharset()
    } else {
        Charset.defaultCharset()
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Chunks of a single character get an extra XOR with 0x6d.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6d).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // With key 48, the character at position 2 is XORed with 48 xor 108 = 92.
            val mask = when (i % 7) {
                0 -> 54
                1 -> 13
                2 -> 108
                3 -> 78
                4 -> 36
                5 -> 55
                else -> 109
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

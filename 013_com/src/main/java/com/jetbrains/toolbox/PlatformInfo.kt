/*
 * Gathers facts about the host platform when the object is first used: OS flags from JNA, the
 * current process id, a few environment variables, and OS-specific names taken from a private
 * string table. The table is built first because every later property indexes into it, so it must
 * stay the first property declared. On Windows, the config directory and default charset come from
 * AppState.PathEncoder; on other systems they come from AppPaths.updateDir and the JVM default
 * charset.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.sun.jna.Platform
import java.io.File
import java.nio.charset.Charset
import org.tinylog.Za.ZVk

object PlatformInfo {
    // Decoded string table; the length of each following chunk is stored inline in the encoded text.
    private val strings: Array<String> = run {
        // Holds 18 entries; each pass of the loop below fills the next slot.
        val strArray = Array(18) { "" }
        var index = 0
        var encoded = ""
        var encodedLength = "".length
        var chunkLength = 7
        var position = -1
        var key = 115
        var lastBlock = false
        while (true) {
            // position sits on the inline length character, or at -1 before the first chunk, so
            // stepping once moves to the chunk's first character.
            position++
            strArray[index++] = decode(key, prepare(encoded.substring(position, position + chunkLength)))
            // Moves position to the length character of the next chunk, which the next loop pass
            // then skips.
            position += chunkLength
            if (position < encodedLength) {
                chunkLength = encoded[position].code
            } else if (!lastBlock) {
                encoded = ""
                encodedLength = "".length
                chunkLength = 5
                position = -1
                key = 107
                lastBlock = true
            } else {
                break
            }
        }
        strArray
    }

    val launcherPid get() = binaryName
    /**
     * error throws IllegalStateException while the object is initialized on any other OS, so every
     * access to PlatformInfo then fails.
     */
    private val binaryName =
        when {
            Platform.isLinux() -> strings[8]
            Platform.isMac() -> strings[13]
            Platform.isWindows() -> strings[5]
            else -> error(strings[9])
        }
    val dataDirName: String =
        when {
            Platform.isLinux() -> strings[11]
            Platform.isMac() -> strings[16]
            Platform.isWindows() -> strings[10]
            else -> strings[14]
        }
    val pid = ProcessHandle.current().pid()
    var osType: String = strings[2]
        private set
    val isMac = Platform.isMac()
    val isLinux = Platform.isLinux()
    val isWindows = Platform.isWindows()
    /**
     * An unset variable becomes "", so the checks that follow never see null.
     */
    val displayEnv = System.getenv(strings[15]) ?: ""
    private val sessionEnv = System.getenv(strings[7]) ?: ""
    private val desktopEnv = System.getenv(strings[4]) ?: ""
    val hasDesktopFlag = desktopEnv.contains(strings[0])

    fun systemPropertyValue() = System.getProperty(strings[17])

    val libcVersion: String
        get() = run {
            if (isLinux) {
                runCatching { LibC.INSTANCE.gnu_get_libc_version() }
                    .onFailure { ZVk.Zc(it, strings[12]) }
                    .getOrDefault("")
            } else ""
        }

    fun getSystemPropertyInfo(): Version3 {
        val prop: String = systemPropertyValue()
        return Version3(prop)
    }

    fun getConfigDir(): File {
        return when {
            isWindows -> File(AppState.PathEncoder.configDirPath())
            else -> AppPaths.updateDir
        }
    }

    fun getDefaultCharset(): Charset =
        if (isWindows) {
            AppState.PathEncoder.charset()
        } else {
            Charset.defaultCharset()
        }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // Only a one-character string gets an extra XOR with 0x52 on its single character before
        // decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x52).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 characters. For example, index 8 gives 8 % 7 = 1 and mask
            // 25; with key 115 that character is XORed with 115 xor 25 = 106.
            val mask = when (i % 7) {
                0 -> 91
                1 -> 25
                2 -> 76
                3 -> 7
                4 -> 65
                5 -> 71
                else -> 82
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning lets equal decoded strings share one instance.
        return String(chars).intern()
    }
}

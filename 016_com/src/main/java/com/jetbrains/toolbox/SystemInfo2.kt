/*
 * Works out a platform label and an operating-system version string once, when the object is first
 * used, alongside an initialized flag that starts false. Linux takes its version from
 * FileUtils.getDefaultInstance(), macOS and Windows from two system properties, and other systems
 * get a fixed string.
 */
package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object SystemInfo2 {
    val platform: String
    val osVersion: String
    val initialized: AtomicBoolean
    /**
     * Must stay above the init block, because Kotlin runs initializers in declaration order and
     * the init block reads this table.
     */
    private val strings: Array<String> = decodeStrings()
    init {
        platform = when {
            OperatingSystem.isLinux() -> strings[2]
            OperatingSystem.isMac() -> strings[4]
            OperatingSystem.isWindows() -> strings[9]
            else -> strings[10]
        }
        // trim drops the space left by an empty version; on macOS and Windows a missing property
        // appears as "null" in the text.
        osVersion = if (OperatingSystem.isLinux()) {
            val osRelease = FileUtils.getDefaultInstance()
            "${strings[7]}${osRelease.name.lowercase(Locale.getDefault())} ${osRelease.version}".trim()
        } else if (OperatingSystem.isMac() || OperatingSystem.isWindows()) {
            "${System.getProperty(strings[0])} ${System.getProperty(strings[6])}"
        } else strings[8]
        // Nothing in this object sets the flag to true.
        initialized = AtomicBoolean(false)
    }

    // Builds the string table from two length-prefixed sources, each decoded with its own key
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(11)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = '\u0007'.code
        var index = -1
        var key = 67
        var secondPart = false
        while (true) {
            index++
            decoded[count++] = decode(key, prepare(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                chunkLength = encoded[index].code
                continue
            }
            if (secondPart) break
            encoded = ""
            length = encoded.length
            chunkLength = '\u0007'.code
            index = -1
            key = 65
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    /**
     * Only one-character chunks get this extra xor before decode.
     */
    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x40).toChar()
        }
        return chars
    }

    /**
     * Same position-modulo-7 scheme as ManifestUtils with a different mask set, so position 7
     * reuses the mask of position 0.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 6
                1 -> 5
                2 -> 51
                3 -> 87
                4 -> 69
                5 -> 104
                else -> 64
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/*
 * Represents one channel installation as a detection flag, a channel directory, an application
 * type and a channel id, and compares instances as values. Equality and hashing use all four
 * fields. The directory itself is private and is exposed only through `canonicalPath`, which
 * `toString` also uses. The companion object fills a string table once, when the class is first
 * loaded, and `toString` reads from it.
 */
package com.jetbrains.toolbox

import java.io.File

class ChannelInstallation(isDetected: Boolean, channelDirectory: File, applicationType: String, channelId: String) {
    val isDetected: Boolean
    private val channelDirectory: File
    val applicationType: String
    val channelId: String

    init {
        this.isDetected = isDetected
        this.channelDirectory = channelDirectory
        this.applicationType = applicationType
        this.channelId = channelId
    }

    /**
     * This is resolved again on every access through File.canonicalPath, so it reflects the state
     * of the filesystem at call time and can throw IOException.
     */
    val canonicalPath: String
        get() = channelDirectory.canonicalPath

    override fun toString(): String {
        val prefix = strings[4]
        val path = canonicalPath
        return prefix + path
    }

    /**
     * This compares the raw File and not the canonical path. Two instances that reach the same
     * directory through different relative paths are therefore unequal, even when their
     * `canonicalPath` values match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is ChannelInstallation) {
            return isDetected == other.isDetected &&
                    channelDirectory == other.channelDirectory &&
                    applicationType == other.applicationType &&
                    channelId == other.channelId
        }
        return false
    }

    override fun hashCode(): Int {
        // The hash is seeded with 1 or 0 from the flag and then mixed with a multiplier of 31, so
        // it stays consistent with `equals`. For example, a detected instance starts at 1, then
        // becomes 31 + the directory's hash, and so on.
        var result = if (isDetected) 1 else 0
        result = 31 * result + channelDirectory.hashCode()
        result = 31 * result + applicationType.hashCode()
        result = 31 * result + channelId.hashCode()
        return result
    }

    companion object {
        private val strings: Array<String>

        // Builds the string table from two length-prefixed encoded segments.
        init {
            // The table has five slots, and `offset` moves forward one slot for each decoded
            // chunk.
            val stringTable = Array(5) { "" }
            var offset = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 30
            var key = 50
            var index = -1
            var lastSegment = false
            // After each chunk, the character just past it gives the next chunk's length. When the
            // current segment runs out, the loop switches to the second segment with a new
            // starting length and key, and it stops after that segment.
            while (true) {
                index++
                stringTable[offset++] = decode(key, decodeChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 9
                key = 56
                index = -1
                lastSegment = true
            }
            strings = stringTable
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            // Only chunks of length one get this extra XOR. Longer chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 24).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions, and each character is XORed with key xor
                // mask. For example, positions 0 and 7 get the same treatment.
                val keyMask = when (i % 7) {
                    0 -> 34
                    1 -> 6
                    2 -> 32
                    3 -> 59
                    4 -> 32
                    5 -> 60
                    else -> 24
                }
                chars[i] = (chars[i].code xor (key xor keyMask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}

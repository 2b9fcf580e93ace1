/*
 * Holds one channel's identity: a detection flag, a file (used by ChannelStorageManager as the
 * channel's storage directory), a name, a label and whether an install is in progress. Equality
 * and hashing cover all five fields. A companion builds a small text table once, when the class
 * loads, and toString prefixes the file with one entry from that table.
 */
package com.jetbrains.toolbox

import java.io.File

class ChannelInfo(
    val isDetected: Boolean,
    val file: File,
    val name: String,
    val label: String,
    val isInstalling: Boolean,
) {
    override fun toString(): String {
        // Only the file is printed, so two unequal channels that share a file produce the same
        // text.
        return "${strings[1]}$file"
    }

    override fun hashCode(): Int {
        // Each boolean adds 1 or 0, and every step multiplies by 31 before adding, so the order of
        // the fields matters. The hash covers exactly the fields that equals compares, which keeps
        // the two consistent for HashMap and HashSet keys.
        var result = if (isDetected) 1 else 0
        result = result * 31 + file.hashCode()
        result = result * 31 + name.hashCode()
        result = result * 31 + label.hashCode()
        result = result * 31 + (if (isInstalling) 1 else 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChannelInfo) return false
        return isDetected == other.isDetected && file == other.file && name == other.name &&
            label == other.label && isInstalling == other.isInstalling
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var blob = ""
            var key = 78
            var length = 16
            // Index starts at -1 and is bumped at the top of each pass. The first segment
            // therefore starts at 0, and each later pass skips the single length character that
            // follows the previous segment.
            var index = -1
            var onSecondBlob = false
            while (true) {
                index++
                result[count++] = decodeString(key, toXorChars(blob.substring(index, index + length)))
                index += length
                if (index < blob.length) {
                    // The code of the character right after a segment is the length of the next
                    // segment.
                    length = blob[index].code
                } else if (onSecondBlob) {
                    break
                } else {
                    // The remaining strings come from a second block with its own key.
                    onSecondBlob = true
                    blob = ""
                    key = 9
                    length = 15
                    index = -1
                }
            }
            result as Array<String>
        }

        // Single-character strings get an extra XOR before decoding.
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 47).toChar()
            return chars
        }

        // XOR-decodes the characters in place with a key that rotates every seven characters.
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                if (index >= chars.size) {
                    val s = String(chars)
                    return s.intern()
                }
                // Position i is XORed with key xor mask(i). With key 78, index 0 uses 78 xor 13 =
                // 67, and index 7 wraps back to mask 13. In the second block, key 9 gives 9 xor 13
                // = 4 at index 0.
                val mask = when (index % 7) {
                    0 -> 13
                    1 -> 59
                    2 -> 62
                    3 -> 100
                    4 -> 16
                    5 -> 77
                    else -> 47
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}

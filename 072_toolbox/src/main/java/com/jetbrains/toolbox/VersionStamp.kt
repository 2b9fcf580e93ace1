/*
 * Records a named artifact version together with an Instant, and compares, hashes and prints it by
 * all three fields. toString puts each field after an entry of a string table. The companion fills
 * that table when the class is first used, in two decode passes. decode XORs each character with
 * the pass key combined with a mask that repeats every seven positions.
 */
package com.jetbrains.toolbox

import java.time.Instant

/**
 * A named artifact version with a timestamp.
 */
class VersionStamp(
    val name: String,
    val version: Artifact,
    val timestamp: Instant
) {

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(strings[0])
        sb.append(name)
        sb.append(strings[1])
        sb.append(version)
        sb.append(strings[2])
        sb.append(timestamp)
        sb.append("")
        return sb.toString()
    }

    override fun hashCode(): Int {
        // Combines the hashes in field order with the 31 multiplier; hashes 1, 2 and 3 give
        // (1*31+2)*31+3 = 1026.
        var result = name.hashCode()
        result = 31 * result + version.hashCode()
        return 31 * result + timestamp.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VersionStamp) return false
        // Compares the same three fields that hashCode uses, so equal stamps always hash equally.
        return name == other.name && version == other.version && timestamp == other.timestamp
    }

    companion object {
        // String table decoded from the encoded blobs when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(6).also { table ->
            val count = decodeChunks("", 32, 31, table, 0)
            decodeChunks("", 9, 68, table, count)
        } as Array<String>

        // Each chunk's length is given by the character in front of it; the first length is passed in.
        private fun decodeChunks(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                target[count++] = decode(key, toChars(blob.substring(position, position + length)))
                position += length
                // Stops once position reaches the blob end and returns the next free slot, so a
                // later pass can continue from it.
                if (position >= blob.length) {
                    return count
                }
                length = blob[position].code
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x77).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 23
                    1 -> 77
                    2 -> 15
                    3 -> 80
                    4 -> 12
                    5 -> 9
                    else -> 119
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interned so that repeated decoded strings share one instance.
            return String(chars).intern()
        }
    }
}

/*
 * Holds where a channel sits on disk: a directory, an application type, a channel id and whether
 * it was detected. canonicalDirectory resolves the directory again on every read, and
 * FileRepository uses it to key its stores. Equality and hashing use the raw directory, not its
 * canonical form, so two paths that name the same folder can still differ.
 */
package com.jetbrains.toolbox

import java.io.File

class ChannelLocation(
    val isDetected: Boolean,
    private val channelDirectory: File,
    private val applicationType: String,
    val channelId: String
) {
    /**
     * Each read calls File.canonicalPath, which touches the file system and can throw IOException.
     */
    val canonicalDirectory: String
        get() {
            return channelDirectory.canonicalPath
        }

    fun getType(): String {
        return applicationType
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other is ChannelLocation) {
            // The directory is compared by File.equals, which compares abstract pathnames and does
            // not resolve them on disk.
            if (isDetected == other.isDetected &&
                channelDirectory == other.channelDirectory &&
                applicationType == other.applicationType &&
                channelId == other.channelId
            ) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        // The hash starts at 1 or 0 from the flag and folds in each further field with the usual
        // multiply-by-31 step, using the same four fields that equals checks.
        var result = if (isDetected) 1 else 0
        result = result * 31 + channelDirectory.hashCode()
        result = result * 31 + applicationType.hashCode()
        return result * 31 + channelId.hashCode()
    }

    override fun toString(): String {
        // Unlike equals, the text form shows the canonical directory, so it may call the file
        // system and throw.
        return strings[3] + canonicalDirectory
    }

    private companion object {
        // Encoded string table, decoded once at class initialisation
        private val strings: Array<String> = ArrayList<String>(5).also {
            unpack("", 9, 41, it)
            unpack("", 9, 125, it)
        }.toTypedArray()

        private fun unpack(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var index = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return
                }
                length = data[index].code
                index++
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A one-character chunk is first XORed with 0x66, and then every character is XORed
            // with the key combined with a mask that repeats every seven positions.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 93
                    1 -> 124
                    2 -> 100
                    3 -> 19
                    4 -> 16
                    5 -> 21
                    else -> 102
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

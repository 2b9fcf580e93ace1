/*
 * Holds a download timeout and an optional credentials endpoint as a serializable value with
 * hand-written equality, hashing and text form. The serializer builds instances through the
 * bit-mask constructor, and write$Self writes them field by field. A field at its default value is
 * skipped unless the output check for that index returns true. The companion decodes a small
 * string table once, when the class is initialized, and toString takes its labels from that table.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Il

@Gs
data class DownloadConfig(
    @Gr("download_timeout")
    private var downloadTimeout: Long = 0,
    var endpoint: Credentials2? = null
) {
    // Used by the serializer; bits of seen1 mark which fields were present, the others keep their defaults
    constructor(
        seen1: Int,
        downloadTimeout: Long,
        endpoint: Credentials2?,
        serializationConstructorMarker: Il?
    ) : this(
        if ((seen1 and 1) != 0) downloadTimeout else 0L,
        if ((seen1 and 2) != 0) endpoint else null
    )

    /**
     * The text is built from two table entries, index 4 before the timeout and index 0 before the
     * endpoint, so reordering the table changes the output.
     */
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append(strings[4])
        stringBuilder.append(downloadTimeout)
        stringBuilder.append(strings[0])
        stringBuilder.append(endpoint)
        stringBuilder.append("")
        return stringBuilder.toString()
    }

    override fun hashCode(): Int {
        // Uses the usual multiplier 31, and a null endpoint counts as 0, so two configs with the
        // same timeout and no endpoint hash alike, which matches equals.
        return downloadTimeout.hashCode() * 31 + (endpoint?.hashCode() ?: 0)
    }

    override fun equals(obj: Any?): Boolean {
        // Identity returns true at once; otherwise only another DownloadConfig with an equal
        // timeout and an equal endpoint, compared by its own equals, matches.
        if (this !== obj) {
            if (obj is DownloadConfig) {
                if (downloadTimeout == obj.downloadTimeout && endpoint == obj.endpoint) {
                    return true
                }
            }
            return false
        }
        return true
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun `write$Self`(self: DownloadConfig, output: Hd, serialDesc: GD) {
            // Index 0 must match the timeout's position in DownloadConfigSerializer's descriptor.
            // A timeout of 0 equals the default, so it is written only when it is non-zero or when
            // the output check for index 0 returns true.
            if (self.downloadTimeout != 0L || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, self.downloadTimeout)
            }
            // Index 1 is the endpoint, and null is its default, so it is written only when it is
            // set or when the output check for index 1 returns true.
            if (self.endpoint != null || output.a(serialDesc, 1)) {
                output.b(serialDesc, 1, CredentialsSerializer2, self.endpoint)
            }
        }

        // Builds the string table from two encrypted blobs, each split into length-prefixed chunks with its own key
        private fun decodeStrings(): Array<String> {
            // Five slots, one for each decoded chunk across both blobs.
            val result = arrayOfNulls<String>(5)
            var count = 0
            val blobs = arrayOf("", "")
            val firstChunkLengths = intArrayOf(11, 10)
            val keys = intArrayOf(86, 39)
            for (part in blobs.indices) {
                val blob = blobs[part]
                // The first chunk length of each blob comes from this table, and each later length
                // is read from the character just before its chunk.
                var chunkLength = firstChunkLengths[part]
                var position = -1
                while (true) {
                    // Steps past the length character, or on the first pass moves from -1 to 0.
                    // For example, with a first length of 11 the chunk covers characters 0 to 10,
                    // the next length sits at 11, and the next chunk starts at 12.
                    position++
                    result[count++] = decrypt(keys[part], prepare(blob.substring(position, position + chunkLength)))
                    position += chunkLength
                    if (position >= blob.length) {
                        break
                    }
                    chunkLength = blob[position].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A single-character chunk gets an extra xor with 0x46 before the common
                // decryption step.
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions and is combined with the blob key. For
                // example, key 86 at position 0 uses 86 xor 5 = 83, and because xor undoes itself,
                // the same step restores the input.
                val mask = when (index % 7) {
                    0 -> 5
                    1 -> 6
                    2 -> 23
                    3 -> 66
                    4 -> 1
                    5 -> 70
                    else -> 70
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one pooled instance.
            return String(chars).intern()
        }
    }
}

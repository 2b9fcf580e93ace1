/*
 * Represents a failed download as a DownloadResult that carries an error string, a header flag and
 * two optional strings. Equality, hashing and toString all cover the same four fields. The
 * toString labels come from a companion object that decodes five interned strings once, when it is
 * first initialized. It splits two blobs into length-prefixed chunks and XORs each char against a
 * key and a seven-step mix.
 */
package com.jetbrains.toolbox

class DownloadError(
    val error: String,
    private val hasHeaders: Boolean = false,
    private val lastModified: String? = null,
    private val eTag: String? = null
) : DownloadResult() {
    override fun toString(): String {
        // The labels are interleaved with the fields in the order 1, 4, 2, 0. A null lastModified
        // or eTag appears as the text null.
        return labels[1] + error + labels[4] + hasHeaders + labels[2] + lastModified + labels[0] + eTag
    }

    override fun hashCode(): Int {
        var result = error.hashCode()
        // This is the usual 31-multiplier combination, where false and null each contribute 0. Any
        // field added here must also be compared in equals, so that equal instances keep equal
        // hashes.
        result = 31 * result + if (hasHeaders) 1 else 0
        result = 31 * result + (lastModified?.hashCode() ?: 0)
        result = 31 * result + (eTag?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DownloadError) return false

        if (error != other.error) return false
        if (hasHeaders != other.hasHeaders) return false
        if (lastModified != other.lastModified) return false
        if (eTag != other.eTag) return false

        return true
    }

    companion object {
        private val labels = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(5)
            // The first blob starts with a seven-char chunk, is decoded with key 71, and fills
            // from slot 0. The second blob starts with a five-char chunk, uses key 92, and
            // continues at the returned count.
            val count = decodeBlob("", 7, 71, strings, 0)
            decodeBlob("", 5, 92, strings, count)
            return strings as Array<String>
        }

        // Each chunk after the first is preceded by a char holding its length
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                into[count++] = decode(key, prepare(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) return count
                length = blob[offset].code
                offset++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only one-char chunks get this extra XOR, which is applied before decode mixes in
                // the key.
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 3
                    1 -> 20
                    2 -> 86
                    3 -> 117
                    4 -> 111
                    5 -> 85
                    else -> 90
                }
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}

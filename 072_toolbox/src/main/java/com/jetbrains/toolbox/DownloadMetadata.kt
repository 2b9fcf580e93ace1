/*
 * Describes a download's result as a DownloadResult: a nullable range-support flag, four optional
 * strings and a downloaded size. Only lastModified is public; the other fields serve only
 * equality, hashing and toString. The companion object decodes six label strings once, on first
 * initialization. It splits two blobs into length-prefixed chunks and XORs each char against the
 * key and a seven-step mix.
 */
package com.jetbrains.toolbox

class DownloadMetadata(
    private val supportRanges: Boolean?,
    val lastModified: String?,
    private val eTag: String?,
    private val contentRange: String?,
    private val contentType: String?,
    private val downloadedSize: Long
) : DownloadResult() {
    override fun toString(): String {
        // The labels run in the order 2, 0, 4, 5, 1, 3, one ahead of each field, so all six
        // decoded slots are used. Null fields print as null.
        return labels[2] + supportRanges + labels[0] + lastModified + labels[4] + eTag + labels[5] + contentRange + labels[1] + contentType + labels[3] + downloadedSize
    }

    override fun hashCode(): Int {
        // A null supportRanges seeds the hash with 0. downloadedSize is folded through
        // Long.hashCode, which combines its upper and lower 32 bits.
        var result = supportRanges?.hashCode() ?: 0
        result = 31 * result + (lastModified?.hashCode() ?: 0)
        result = 31 * result + (eTag?.hashCode() ?: 0)
        result = 31 * result + (contentRange?.hashCode() ?: 0)
        result = 31 * result + (contentType?.hashCode() ?: 0)
        result = 31 * result + downloadedSize.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Every field must match, private ones included, which keeps equals consistent with
        // hashCode.
        if (other !is DownloadMetadata ) return false

        if (supportRanges != other.supportRanges) return false
        if (lastModified != other.lastModified) return false
        if (eTag != other.eTag) return false
        if (contentRange != other.contentRange) return false
        if (contentType != other.contentType) return false
        if (downloadedSize != other.downloadedSize) return false

        return true
    }

    companion object {
        private val labels = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(6)
            val count = decodeBlob("", 15, 104, strings, 0)
            decodeBlob("", 7, 20, strings, count)
            return strings as Array<String>
        }

        // Each chunk after the first is preceded by a char holding its length
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                // Each chunk is decoded before the offset advances. Once the offset reaches the
                // end of the blob, the running count is returned. Otherwise, the char at the
                // offset gives the next chunk's length and is then skipped.
                into[count++] = decode(key, prepare(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) return count
                length = blob[offset].code
                offset++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-char chunks get this extra XOR before the key and mix are applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 106
                    1 -> 64
                    2 -> 91
                    3 -> 14
                    4 -> 124
                    5 -> 47
                    else -> 12
                }
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}

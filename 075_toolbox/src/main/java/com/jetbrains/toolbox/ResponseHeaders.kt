/*
 * Records the header values of a download response as a DownloadResult case. These values are
 * range support, last-modified, ETag, content range, content type and the downloaded byte count.
 * toString interleaves these fields with six label strings in a fixed order. The companion's init
 * block decodes those labels once from two encoded blocks. Each chunk's length is read from the
 * marker before it, and each chunk is XOR-decoded with a per-block key.
 */
package com.jetbrains.toolbox

data class ResponseHeaders(
    private val supportRanges: Boolean?,
    val lastModified: String?,
    private val eTag: String?,
    private val contentRange: String?,
    private val contentType: String?,
    private val downloadedSize: Long
): DownloadResult() {

    override fun toString(): String {
        // Labels are read in the order 1, 2, 0, 4, 5, 3, so all six slots are used; a null
        // supportRanges prints as "null".
        return labels.get(1) + supportRanges.toString() +
                labels.get(2) + lastModified +
                labels.get(0) + eTag +
                labels.get(4) + contentRange +
                labels.get(5) + contentType +
                labels.get(3) + downloadedSize.toString() + ""
    }

    companion object {
        private val labels: Array<String>

        /**
         * Mask used by xorChars only when a chunk has exactly one character.
         */
        private val xor = 86.toChar()

        private fun String.xorChars(): CharArray = toCharArray().apply {
            if (size >= 2) return@apply
            elementAt(0).let {
                this[0] = it.code.xor(xor.code).toChar()
            }
        }

        /**
         * Each character is XORed with the constant for i % 7 and with the key; with key 117,
         * position 0 gets 21 xor 117 = 96.
         */
        private fun CharArray.xorDecode(index: Int): String {
            return buildString {
                var symbolIndex = index
                for (i in 0 until size) {
                    val it = get(i).code
                    fun foo() = when (i % 7) {
                        0 -> 21
                        1 -> 124
                        2 -> 70
                        3 -> 14
                        4 -> 119
                        5 -> 123
                        else -> 86
                    }
                    append((it.xor(foo().xor(symbolIndex))).toChar())

                }
            }.intern()
        }

        init {
            val array = Array(6) { "" }
            var index = 0
            var s = ""
            var length: Int = "".length
            var i = 7
            var c: String
            var k: Int = -1
            // First block: initial chunk length 7 and key 117.
            var key = 117
            var secondBlock = false
            // Each encoded block is a run of chunks, each one followed by the length of the next
            while (true) {
                c = s.substring(++k, i + k).xorChars().xorDecode(key)
                array[index++] = c
                k += i
                // A marker character's code inside the block gives the next chunk length; past the
                // block's end the loop switches blocks or stops.
                if (k < length) {
                    i = s[k].code
                    continue
                }
                if (secondBlock) break
                s = ""
                length = "".length
                // Second block: initial chunk length 15 and key 100; the array index keeps
                // counting, so its strings follow those of the first block.
                i = 15
                k = -1
                key = 100
                secondBlock = true
            }
            labels = array
        }
    }

}

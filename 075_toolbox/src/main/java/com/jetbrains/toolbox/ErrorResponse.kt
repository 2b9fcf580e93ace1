/*
 * Carries a download error message with optional header details as one DownloadResult case.
 * toString joins the fields using label strings held by the companion. The companion's init block
 * rebuilds these labels once from two encoded blocks with the same chunk-length walk and XOR
 * decoding as ConstantMap. It uses its own mask, constant cycle, start lengths and keys.
 */
package com.jetbrains.toolbox

data class ErrorResponse(
    val error: String,
    private val hasHeaders: Boolean = false,
    private val lastModified: String? = null,
    private val eTag: String? = null
): DownloadResult() {

    override fun toString(): String {
        // Labels are read in the order 4, 0, 1, 2; null lastModified or eTag are concatenated as
        // the text "null".
        return labels.get(4) + error + labels.get(0) + hasHeaders + labels.get(1) + lastModified + labels.get(2) + eTag + ""
    }

    companion object {
        private val labels: Array<String>

        /**
         * Mask applied by xorChars to single-character chunks; longer chunks pass through
         * unchanged.
         */
        private val xor = 81.toChar()

        private fun String.xorChars(): CharArray = toCharArray().apply {
            if (size >= 2) return@apply
            elementAt(0).let {
                this[0] = it.code.xor(xor.code).toChar()
            }
        }

        /**
         * The mask for each position is the constant for i % 7 XORed with the key; with key 106,
         * position 0 uses 71 xor 106 = 45, and position 7 repeats it.
         */
        private fun CharArray.xorDecode(index: Int): String {
            return buildString {
                var symbolIndex = index
                for (i in 0 until size) {
                    val it = get(i).code
                    fun foo() = when (i % 7) {
                        0 -> 71
                        1 -> 1
                        2 -> 70
                        3 -> 84
                        4 -> 107
                        5 -> 84
                        else -> 81
                    }
                    append((it.xor(foo().xor(symbolIndex))).toChar())

                }
            }.intern()
        }

        init {
            val array = Array(5) { "" }
            var index = 0
            var s = ""
            var length: Int = "".length
            var i = 13
            var c: String
            var k: Int = -1
            // First block: chunks start at length 13 with key 106; the second block switches to
            // length 5 and key 5.
            var key = 106
            var secondBlock = false
            // Each encoded block is a run of chunks, each one followed by the length of the next
            while (true) {
                c = s.substring(++k, i + k).xorChars().xorDecode(key)
                array[index++] = c
                k += i
                // While k is inside the current block, the marker character's code sets the next
                // chunk length.
                if (k < length) {
                    i = s[k].code
                    continue
                }
                if (secondBlock) break
                s = ""
                length = "".length
                i = 5
                k = -1
                key = 5
                secondBlock = true
            }
            // labels is assigned only after both blocks are decoded, so toString always sees the
            // filled array.
            labels = array
        }
    }

}

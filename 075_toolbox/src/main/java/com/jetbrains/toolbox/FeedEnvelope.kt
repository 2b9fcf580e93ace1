package com.jetbrains.toolbox

data class FeedEnvelope(val name: String, val value: String, val feed: FeedManifest) {
    companion object {
        private val strings = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val string = mutableListOf<String>()
            decodeBlock(string, "", '\u0005', 33)
            decodeBlock(string, "", '\u0010', 123)
            return string.toTypedArray()
        }

        // A block holds entries, each preceded by its length char; the first entry's length is passed in.
        private fun decodeBlock(target: MutableList<String>, block: String, firstLength: Char, key: Int) {
            var length = firstLength.code
            var index = -1
            while (true) {
                index++
                target += decodeString(key, prepareChars(block.substring(index, index + length)))
                index += length
                if (index >= block.length) {
                    break
                }
                length = block[index].code
            }
        }

        private fun prepareChars(source: String): CharArray {
            val chars = source.toCharArray()
            if (chars.size < 2) {
                val flipped = '\u0002'.code xor chars[0].code
                chars[0] = flipped.toChar()
            }
            return chars
        }

        @kotlin.jvm.JvmStatic
        private fun decodeString(key: Int, value: CharArray): String {
            for (index in value.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 13
                    2 -> 82
                    3 -> 119
                    4 -> 41
                    5 -> 67
                    else -> 2
                }
                value[index] = (value[index].code xor (key xor mask)).toChar()
            }

            return String(value).intern()
        }
    }

    override fun toString(): String {
        return "${strings[5]}$name${strings[4]}$value${strings[1]}${feed}"
    }

}

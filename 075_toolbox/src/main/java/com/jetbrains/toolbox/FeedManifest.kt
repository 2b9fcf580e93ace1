package com.jetbrains.toolbox

data class FeedManifest(val feedGenerationTime: String,
                        val includedFeeds: List<String>,
                        val feedItems: List<ItemId>,
                        val patches: List<LicenseDetails>) {
    companion object {
        private val strings = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val string = mutableListOf<String>()
            decodeBlock(string, "", '\t', 111)
            decodeBlock(string, "", '\r', 8)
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
                val flipped = '\u001b'.code xor chars[0].code
                chars[0] = flipped.toChar()
            }
            return chars
        }

        @kotlin.jvm.JvmStatic
        private fun decodeString(key: Int, value: CharArray): String {
            for (index in value.indices) {
                val mask = when (index % 7) {
                    0 -> 14
                    1 -> 111
                    2 -> 56
                    3 -> 20
                    4 -> 122
                    5 -> 115
                    else -> 27
                }
                value[index] = (value[index].code xor (key xor mask)).toChar()
            }

            return String(value).intern()
        }
    }

    override fun toString(): String {
        return "${strings[4]}$feedGenerationTime${strings[3]}$includedFeeds${strings[1]}${feedItems}" +
                "${strings[5]}$patches"
    }
}

package com.jetbrains.toolbox

data class ActionItem(val id: String, val title: String, val cancelable: Boolean) {
    companion object {
        private val strings = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val string = mutableListOf<String>()
            decodeBlock(string, "", '\b', 69)
            decodeBlock(string, "", '\r', 43)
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
                val flipped = 'L'.code xor chars[0].code
                chars[0] = flipped.toChar()
            }
            return chars
        }

        @kotlin.jvm.JvmStatic
        private fun decodeString(key: Int, value: CharArray): String {
            for (index in value.indices) {
                val mask = when (index % 7) {
                    0 -> 103
                    1 -> 82
                    2 -> 66
                    3 -> 99
                    4 -> 17
                    5 -> 66
                    else -> 76
                }
                value[index] = (value[index].code xor (key xor mask)).toChar()
            }

            return String(value).intern()
        }
    }

    override fun toString(): String {
        return "${strings[1]}$id${strings[0]}$title${strings[3]}$cancelable"
    }
}

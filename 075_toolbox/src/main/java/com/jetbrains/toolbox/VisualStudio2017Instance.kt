/*
 * Holds the four strings that describe one Visual Studio instance, with data-class equality and
 * hashing over those four fields. toString joins the fields, each preceded by a label from labels.
 * The companion decodes labels once, from two packed strings with different keys, and concatenates
 * the results. Since toString reads index 7, labels must hold at least eight entries.
 */
package com.jetbrains.toolbox

data class VisualStudio2017Instance(val instanceId: String, val displayName: String, val version: String, val installPath: String) {
    companion object {
        /**
         * The second list's entries follow the first's, so an index such as 7 in toString counts
         * positions across both lists together.
         */
        private val labels = unpack("", 7, 28) + unpack("", 11, 111)

        // Chunks follow each other; every chunk after the first is preceded by its length
        private fun unpack(packed: String, firstLength: Int, key: Int): List<String> {
            val decoded = ArrayList<String>()
            var length = firstLength
            var position = -1
            while (true) {
                position++
                decoded.add(decode(key, prepareChars(packed.substring(position, position + length))))
                position += length
                if (position >= packed.length) {
                    break
                }
                length = packed[position].code
            }
            return decoded
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Single characters get an extra mask
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 25
                    2 -> 89
                    3 -> 120
                    4 -> 94
                    5 -> 55
                    else -> 32
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString() =
            labels[5] + instanceId +
            labels[2] + displayName +
            labels[3] + version +
            labels[7] + installPath + ""
}

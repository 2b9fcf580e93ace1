/*
 * Holds a target location and an icon path, and builds its text form from labels that are decoded
 * once into a companion array. The companion initializer calls unpack twice. Each call splits a
 * packed string into chunks and hands each chunk to decrypt, appending the results in order.
 */
package com.jetbrains.toolbox

data class ArchiveReader(val targetLocation: String,
                         val iconFilePath: String) {

    override fun toString(): String {
        // Indices 2 and 0 count across the chunks of both unpack calls, in the order they were
        // appended.
        return "${strings[2]}$targetLocation${strings[0]}$iconFilePath"
    }

    companion object {
        private val strings : Array<String> = mutableListOf<String>().apply {
            unpack("", 15, 0x68, this)
            unpack("", 27, 0x10, this)
        }.toTypedArray()

        // Each packed string holds length-prefixed encoded chunks; the first chunk's length is given separately.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into += decrypt(key, packed.substring(start, start + length))
                start += length
                if (start >= packed.length) return
                // The char right after a chunk is not text: its code gives the next chunk's
                // length. For example, a first length of 15 takes chars 0 to 14, char 15 gives the
                // next length, and that chunk starts at 16.
                length = packed[start].code
                start++
            }
        }

        // Strings are kept XOR-encoded and decoded when the class is loaded.
        private fun decrypt(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 27
                    1 -> 90
                    2 -> 47
                    3 -> 35
                    4 -> 34
                    5 -> 51
                    else -> 85
                }
                // At position 0 with key 0x68 the mask is 27, so the char is XORed with 104 xor 27
                // = 115.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

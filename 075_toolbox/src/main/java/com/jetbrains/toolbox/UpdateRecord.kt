/*
 * Holds an update's bundle name, bundle identifier, version, target location and icon path.
 * Equality comes from these five values, while toString interleaves them with labels. At class
 * load two unpack calls split packed strings into chunks, which decrypt turns back into text in
 * call order.
 */
package com.jetbrains.toolbox

data class UpdateRecord(val bundleName: String,
                        val bundleIdentifier: String,
                        val version: String,
                        val targetLocation: String,
                        val iconFilePath: String) {

    override fun toString(): String {
        // Reads indices 4, 2, 0, 5 and 8, so the two unpack calls must together yield at least
        // nine chunks.
        return "${strings[4]}$bundleName${strings[2]}$bundleIdentifier${strings[0]}$version${strings[5]}$targetLocation${strings[8]}$iconFilePath"
    }

    companion object {
        private val strings : Array<String> = mutableListOf<String>().apply {
            unpack("", 10, 0x54, this)
            unpack("", 15, 0x3b, this)
        }.toTypedArray()

        // Each packed string holds length-prefixed encoded chunks; the first chunk's length is given separately.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into += decrypt(key, packed.substring(start, start + length))
                start += length
                // Ends once the offset reaches or passes the end. Otherwise it reads the char
                // there as the next length and skips past it.
                if (start >= packed.length) return
                length = packed[start].code
                start++
            }
        }

        // Strings are kept XOR-encoded and decoded when the class is loaded.
        private fun decrypt(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 13
                    1 -> 98
                    2 -> 78
                    3 -> 66
                    4 -> 76
                    5 -> 122
                    else -> 10
                }
                // With key 0x54, position 0 uses mask 13, so the char is XORed with 84 xor 13 =
                // 89.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

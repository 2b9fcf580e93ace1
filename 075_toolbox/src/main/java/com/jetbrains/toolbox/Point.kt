/*
 * Holds integer x and y, with a shared ORIGIN at (0, 0). Its text form is built from labels
 * decoded once into a companion array by a single unpack call, which sends each chunk through
 * decrypt.
 */
package com.jetbrains.toolbox

data class Point(val x: Int, val y: Int) {

    override fun toString(): String {
        // Index 1 goes before x and index 0 goes between x and y, both taken from the chunks in
        // the order unpack appended them.
        return "${strings[1]}$x${strings[0]}$y"
    }

    companion object {
        /**
         * Also exposes ORIGIN to Java as a static getter on Point itself.
         */
        @JvmStatic
        val ORIGIN = Point(0, 0)

        private val strings : Array<String> = mutableListOf<String>().apply {
            unpack("", 4, 0x40, this)
        }.toTypedArray()

        // The packed string holds length-prefixed encoded chunks; the first chunk's length is given separately.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into += decrypt(key, packed.substring(start, start + length))
                start += length
                if (start >= packed.length) return
                length = packed[start].code
                start++
            }
        }

        // Strings are kept XOR-encoded and decoded when the class is loaded.
        private fun decrypt(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            // A one-char chunk first gets an extra XOR with 0x69, and the positional mask in the
            // loop is then applied on top.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 83
                    1 -> 4
                    2 -> 127
                    3 -> 75
                    4 -> 17
                    5 -> 94
                    else -> 105
                }
                // The mask cycles every seven chars. With key 0x40, position 0 uses 64 xor 83 =
                // 19.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

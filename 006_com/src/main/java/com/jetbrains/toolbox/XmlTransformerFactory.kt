/*
 * Builds a new Transformer from the default TransformerFactory on each call and sets six output
 * properties on it, so callers never share transformer state. Every property name and value except
 * the last comes from a string table that is decoded once, when the object initialises. The table
 * is built the same way as in the other objects here, with this object's own keys, lengths and
 * mask cycle.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

private object XmlTransformerFactory : () -> Transformer {

    // decodes the packed string table: each chunk is prefixed by its length
    private val strings: Array<String> = object : Any() {
        private var string = ""
        val list = arrayListOf<String>()

        // Two packed tables are decoded in turn with their own key and first length, and the loop
        // ends after the second one.
        init {
            var offset = string.length
            var key = 28
            var length = 5
            var i = -1
            var last = false
            while (true) {
                val chunk = string.substring(++i, i + length)
                list += decodeString(key, decodeChars(chunk))
                if ((length + i).also { i = it } < offset) {
                    length = string[i].code
                    continue
                }
                if (last) break
                string = ""; offset = string.length; key = 108; length = 8; i = -1; last = true
            }
        }

        private fun decodeChars(str: String): CharArray = str.toCharArray().also { chars ->
            if (1 < chars.size) return chars
            // Only a chunk of a single character gets this extra XOR before the per-position
            // decoding.
            chars[0] = (chars[0].code xor 77).toChar()
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0; val size = chars.size; while (index < size) {
                val char = chars[index]
                // The seven masks repeat, so the character at position 7 is decoded like the one
                // at position 0.
                val mask = when (index++ % 7) {
                    0 -> 2; 1 -> 71; 2 -> 117; 3 -> 36; 4 -> 70; 5 -> 117; else -> 77
                }
                chars[index - 1] = (char.code xor (key xor mask)).toChar()
            }
            return CharArray(size) { i -> chars[i] }.concatToString().intern()
        }
    }.list.toTypedArray()

    override operator fun invoke(): Transformer = TransformerFactory
        .newInstance()
        .newTransformer()
        .also { transformer ->
            with(transformer) {
                // Names and values are paired by table index rather than table order, and setting
                // the properties one at a time means a repeated name keeps the value set last.
                setOutputProperty(strings[1], strings[5])
                setOutputProperty(strings[4], strings[7])
                setOutputProperty(strings[6], strings[8])
                setOutputProperty(strings[9], strings[0])
                setOutputProperty(strings[10], strings[3])
                // This last property takes a newly made String rather than a table entry.
                setOutputProperty(strings[2], String())
            }
        }
}

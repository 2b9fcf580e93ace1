package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Accepts the writer and writes the items
 * of the collection to it as one array.
 */
internal class CollectionWriter(private val items: Collection<*>) : Function1<fR, Unit> {

    /**
     * Accept the [writer] and write the items of the collection to it.
     */
    override fun invoke(writer: fR) = writeItems(writer)

    /**
     * Write the items of the collection to the given [writer].
     */
    fun writeItems(writer: fR) {
        writer.a(strings[0], JsonHelper.createArray(items))
    }

    companion object {
        private val strings: Array<String> = decode(111, "", 6)

        /**
         * Decrypts the length-prefixed parts of [encrypted]; the first part's length is [firstLength].
         */
        private fun decode(key: Int, encrypted: String, firstLength: Int): Array<String> {
            val parts = mutableListOf<String>()
            var partLength = firstLength
            var index = -1
            while (true) {
                index++
                parts.add(decrypt(key, maskSingle(encrypted.substring(index, index + partLength))))
                index += partLength
                if (index >= encrypted.length) break
                partLength = encrypted[index].code
            }
            return parts.toTypedArray()
        }

        // A part of a single character gets an extra mask.
        private fun maskSingle(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 78
                    1 -> 105
                    2 -> 52
                    3 -> 99
                    4 -> 60
                    5 -> 39
                    else -> 34
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

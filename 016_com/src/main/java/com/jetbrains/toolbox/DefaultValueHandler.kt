/*
 * Stores a value built by buildObject in the controller, under a key taken from this class's own
 * decoded string table. Invoking the handler as a function and calling handle do the same thing,
 * and the Unit argument is ignored. The table is decoded once, when the companion object
 * initializes, and the key getter indexes that array on every access.
 */
package com.jetbrains.toolbox

internal class DefaultValueHandler(private val controller: ToolboxController) : (Unit) -> Unit {
    override fun invoke(args: Unit) {
        handle(args)
    }

    fun handle(args: Unit) {
        controller.putResultFor(resultKey, buildObject())
    }

    companion object {
        private val strings = decodeStrings()

        // The encoded data holds chunks; each chunk after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            // The array size must equal the number of chunks in the data: an extra chunk would
            // overflow it, and a missing one would leave a null behind the unchecked cast below.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var sep = '\u0002'
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(66, toChars(data.substring(pos, pos + sep.code)))
                pos += sep.code
                if (pos >= length) break
                sep = data[pos]
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Single-character chunks carry an extra mask.
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, data: CharArray): String {
            for (i in data.indices) {
                // Each character is XORed with the key and with a table entry picked by its index
                // mod 7, so index 8 reuses the entry for index 1.
                data[i] = (data[i].code xor key xor when (i % 7) {
                    0 -> 125
                    1 -> 77
                    2 -> 5
                    3 -> 12
                    4 -> 65
                    5 -> 91
                    else -> 90
                }).toChar()
            }
            return String(data).intern()
        }

        private fun str(n: Int): String = strings[n]

        private val resultKey get() = str(1)
    }
}

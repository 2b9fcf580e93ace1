/*
 * Stores a two-field object in the controller: the pair's path, passed through copy(), and its
 * second element, each under a field name from this class's decoded table. The decoder reads two
 * encoded blocks in turn, each with its own first length and key, and fills a single four-entry
 * table. invoke and handle behave identically.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class PairResultHandler(private val controller: ToolboxController) : (Pair<EntryPath, fR>) -> Unit {
    override fun invoke(args: Pair<EntryPath, fR>) {
        handle(args)
    }

    fun handle(args: Pair<EntryPath, fR>) {
        controller.putResultFor(resultKey, objectOf(pathField to args.first.copy(), nodeField to args.second))
    }

    companion object {
        private val strings = decodeStrings()

        // The encoded data holds chunks; each chunk after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            // The four slots cover both blocks together, so their combined chunk count must be
            // exactly four, or the fill overflows or leaves nulls.
            val result = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var sep = '$'
            var key = 98
            var secondPart = false
            var pos = -1
            while (true) {
                // Starting pos at -1 makes the first increment land on 0; each later increment
                // steps past the length character just read.
                pos++
                result[count++] = decodeString(key, toChars(data.substring(pos, pos + sep.code)))
                pos += sep.code
                if (pos < length) {
                    sep = data[pos]
                } else if (secondPart) {
                    break
                } else {
                    // The remaining entries come from a second block with its own key.
                    data = ""
                    length = data.length
                    sep = '\u0004'
                    key = 55
                    secondPart = true
                    pos = -1
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Single-character chunks carry an extra mask.
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, data: CharArray): String {
            for (i in data.indices) {
                data[i] = (data[i].code xor key xor when (i % 7) {
                    0 -> 110
                    1 -> 73
                    2 -> 115
                    3 -> 30
                    4 -> 106
                    5 -> 118
                    else -> 39
                }).toChar()
            }
            return String(data).intern()
        }

        private fun str(n: Int): String = strings[n]

        private val nodeField get() = str(1)
        private val pathField get() = str(2)
        private val resultKey get() = str(3)
    }
}

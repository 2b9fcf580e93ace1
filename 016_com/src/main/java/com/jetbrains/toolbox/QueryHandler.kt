/*
 * Records a query string in the controller together with the connection's label, as a two-field
 * object whose field names and result key come from this class's decoded table. The label is read
 * from controller.connection each time handle runs, not stored in the handler. The table is
 * decoded from two blocks in turn, with one key for the first block and another for the rest.
 */
package com.jetbrains.toolbox

internal class QueryHandler(private val controller: ToolboxController) : (String) -> Unit {
    override fun invoke(args: String) {
        handle(args)
    }

    fun handle(args: String) {
        controller.putResultFor(resultKey, objectOf(labelField to controller.connection.label, queryField to args))
    }

    companion object {
        private val strings = decodeStrings()

        // The encoded data holds chunks; each chunk after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            // With this first length of 2, the walk takes characters 0 and 1 as the first chunk,
            // reads the next length at index 2 and resumes at index 3.
            var sep = '\u0002'
            var key = 52
            var secondPart = false
            var pos = -1
            while (true) {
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
                    // The second block starts with its own length, 26, and key 110, and its
                    // entries land after the first block's in the four-slot table.
                    sep = '\u001a'
                    key = 110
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
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, data: CharArray): String {
            for (i in data.indices) {
                data[i] = (data[i].code xor key xor when (i % 7) {
                    0 -> 95
                    1 -> 107
                    2 -> 97
                    3 -> 80
                    4 -> 37
                    5 -> 52
                    else -> 73
                }).toChar()
            }
            return String(data).intern()
        }

        private fun str(n: Int): String = strings[n]

        private val labelField get() = str(1)
        private val resultKey get() = str(2)
        private val queryField get() = str(3)
    }
}

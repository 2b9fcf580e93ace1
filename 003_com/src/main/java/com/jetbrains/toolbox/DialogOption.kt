/*
 * Holds one dialog choice (an id, a title and whether it can be cancelled) with value equality and
 * a text form built from a decoded string table. The companion decodes that table once, in the
 * same way as the other classes here, and toString places its entries between the field values.
 */
package com.jetbrains.toolbox

internal data class DialogOption(
        val id: String,
        val title: String,
        val isCancelable: Boolean
) {
    override fun toString(): String {
        val sb = StringBuilder()
        // Table entries label the fields; the trailing empty append adds nothing.
        sb.append(strings[3]).append(id).append(strings[1]).append(title).append(strings[0]).append(isCancelable).append("")
        return sb.toString()
    }

    /**
     * Standard 31-multiplier fold: for id hash h1, title hash h2 and a cancelable dialog, the
     * result is (31*h1 + h2)*31 + 1.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + if (isCancelable) 1 else 0
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Identity short-circuits to true; otherwise the type and all three fields must match, the
        // same fields hashCode uses.
        if (this !== other) {
            if (other !is DialogOption
                    ||
                    !id.equals(other.id)
                    ||
                    !title.equals(other.title)
                    ||
                    !isCancelable.equals(other.isCancelable)) {
                return false
            }
        }
        return true
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from the two encoded blocks
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Five slots, filled from two blocks decoded with keys 89 and 97.
            val result = arrayOfNulls<String>(5)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\r'.toInt()
            var index = -1
            var key = 89
            var secondBlock = false
            while (true) {
                index++
                result[count++] = decode(key, unmask(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].toInt()
                    continue
                }
                if (secondBlock) {
                    return result as Array<String>
                }
                data = ""
                length = "".length
                chunk = '\u0016'.toInt()
                index = -1
                key = 97
                secondBlock = true
            }
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // A value shorter than two characters gets its first character xored with 0x45 before
            // decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x45).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 5
                    1 -> 74
                    2 -> 18
                    3 -> 93
                    4 -> 73
                    5 -> 85
                    else -> 69
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

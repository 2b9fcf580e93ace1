package com.jetbrains.toolbox

/**
 * A pair of a String name and a String value.
 */
class NameValuePair
/** Creates a new Pair  */
(value1: String, value2: String) {
    /** The pair name  */
    val name: String =
        value1

    /** The pair value  */
    val value: String =
        value2

    override fun toString(): String = STRINGS[3] + name + STRINGS[1] + value + ""

    override fun hashCode(): Int = name.hashCode() * 31 + value.hashCode()

    override fun equals(o: Any?): Boolean =
        this === o || (o is NameValuePair && name == o.name && value == o.value)

    private companion object {
        /** Two packed segments; in each the first chunk has a fixed length, every later chunk is preceded by its length. */
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            val strings = arrayOfNulls<String>(4)
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 12, 85), Triple("", 14, 81))) {
                var chunkLength = firstLength
                var index = 0
                while (true) {
                    strings[count++] = decode(key, prepare(data.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= data.length) break
                    chunkLength = data[index].code
                    index++
                }
            }
            strings as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        /** Unmasks one packed string with the given key and a repeating seven-value mask. */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 52
                    1 -> 107
                    2 -> 116
                    3 -> 24
                    4 -> 118
                    5 -> 30
                    else -> 108
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

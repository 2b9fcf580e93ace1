package com.jetbrains.toolbox

/** A pair of integers  */
class IntPair
/** Creates a new pair  */
(value1: Int, value2: Int) {
    @Suppress("KDocMissingDocumentation")
    fun first(): Int =
        _1

    @Suppress("KDocMissingDocumentation")
    fun second(): Int =
        _2

    /** The first of the integers in the pair  */
    private val _1 = value1

    /** The second of the integers in the pair  */
    private val _2 = value2

    override fun toString(): String = STRINGS[1] + _1 + STRINGS[0] + _2 + ""

    override fun hashCode(): Int = 31 * _1.hashCode() + _2.hashCode()

    override fun equals(o: Any?): Boolean =
        this === o || (o is IntPair && _1 == o._1 && _2 == o._2)

    /** Companion object for the IntPair type  */
    companion object IntPairCompanion {
        /** Packed strings: the first chunk has a fixed length, every later chunk is preceded by its length. */
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            val strings = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            var chunkLength = 4
            var index = 0
            while (true) {
                strings[count++] = decode(46, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= data.length) break
                chunkLength = data[index].code
                index++
            }
            strings as Array<String>
        }

        /**
         * The pair of two zeros
         * @return IntPair(0,0)
         */
        val ZERO = IntPair(0, 0)

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            return chars
        }

        /** Unmasks one packed string with the given key and a repeating seven-value mask. */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 30
                    1 -> 38
                    2 -> 97
                    3 -> 46
                    4 -> 3
                    5 -> 121
                    else -> 104
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

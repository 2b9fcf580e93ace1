/*
 * Models an immutable pair of integer coordinates, with a shared origin constant `Zero`. toString,
 * hashCode and equals are written out by hand over x then y. The labels used by toString come from
 * a two-entry string table that the companion object fills in a single pass.
 */
package com.jetbrains.toolbox

data class Point(val x: Int, val y: Int) {

    override fun toString(): String {
        val xLabel = stringTable[0]
        val yLabel = stringTable[1]
        return "$xLabel$x$yLabel$y"
    }

    override fun hashCode(): Int {
        // Int.hashCode is the value itself, so Point(1, 2) gives 31*1+2 = 33, and so does Point(0,
        // 33); such collisions are allowed because equals still tells them apart.
        return 31 * this.x.hashCode() + this.y.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is Point) {
            return false
        } else {
            if (this.x != other.x) {
                return false
            } else {
                return this.y == other.y
            }
        }
    }

    companion object {
        private var stringTable: Array<String> = arrayOf()
        /**
         * Zero is built before the init block fills stringTable; this works only because the
         * constructor never reads the table.
         */
        val Zero = Point(0, 0)
        init {
            // decodes the obfuscated string table, stored as length-prefixed entries
            val table = Array(2) { "" }
            var count = 0
            val encoded = ""
            val length = encoded.length
            var size = 8
            var position = -1
            while (true) {
                position++
                table[count++] = decode(92, prepareChars(encoded.substring(position, position + size)))
                position += size
                // The loop stops as soon as the read position reaches the end, with no second
                // segment.
                if (position >= length) break
                size = encoded[position].code
            }
            stringTable = table
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character entries get this extra XOR before decode.
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 2
                    1 -> 25
                    2 -> 48
                    3 -> 73
                    4 -> 100
                    5 -> 24
                    else -> 44
                }
                // Each character is XORed with the key combined with a mask that repeats every 7
                // positions.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

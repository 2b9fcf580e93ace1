/*
 * Holds an immutable integer point with value equality and hashing. Its toString puts two entries
 * of a companion string table before x and y. The table is built once from a single
 * length-prefixed data string, and ORIGIN is a shared instance at (0, 0).
 */
package com.jetbrains.toolbox

class Point2(val x: Int, val y: Int) {
    override fun toString(): String = "${strings[0]}$x${strings[1]}$y"

    companion object {
        // String table stored as length-prefixed chunks, decoded with key 85
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var chunkLength = 8
            var index = -1
            while (true) {
                index++
                result[count++] = data.substring(index, index + chunkLength).decodeChars()
                    .decodeString(mutableListOf(44,35,53,54,68,8,34), 85)
                index += chunkLength
                // Unlike the two-part tables, one pass ends as soon as the cursor reaches the data
                // length.
                if (index >= length) break
                chunkLength = data[index].code
            }
            result
        }
        private fun CharArray.decodeString(k: List<Int>, s: Int) : String {
            return String(mapIndexed { i, it -> (it.code xor k[i%k.size] xor s).toChar()  }.toCharArray()).intern()
        }

        private fun String.decodeChars() = if (length<2) {
            toCharArray().also {
                it[0] = it[0].code.xor(34).toChar()
            }
        } else {
            toCharArray()
        }

        /**
         * JvmStatic lets Java callers read ORIGIN as a static member of Point2.
         */
        @JvmStatic
        val ORIGIN: Point2 = Point2(0, 0)
    }

    override fun hashCode(): Int {
        // Point2(2, 3) hashes to 31*2 + 3 = 65, and equal points get equal hashes.
        var result = x
        result = 31 * result + y
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Point2) return false
        if (x != other.x) return false
        if (y != other.y) return false
        return true
    }
}

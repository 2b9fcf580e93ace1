/*
 * Holds an immutable pair of integers with field-wise equality, hashing and a shared origin
 * instance. Its toString text comes from a two-slot table that the companion decodes from one
 * packed segment.
 */
package com.jetbrains.toolbox

class Point2(x: Int, y: Int) {
    val x: Int
    val y: Int
    override fun toString(): String {
        // Slot 0 of the decoded table goes before x and slot 1 before y.
        return "" + encodedStrings[0] + this.x + encodedStrings[1] + this.y + ""
    }

    override fun hashCode(): Int {
        // An Int's hashCode is its own value, so this is 31 * x + y; for (2, 3) that gives 65.
        return this.x.hashCode() * 31 + this.y.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else {
            if (other is Point2) {
                val otherPoint = other
                if (this.x == otherPoint.x && this.y == otherPoint.y) {
                    return true
                }
            }

            return false
        }
    }

    init {
        this.x = x
        this.y = y
    }

    companion object PointCompanion {
        /**
         * Shared (0, 0) point, exposed to Java callers as a static getter. It is built before
         * encodedStrings, which works because the constructor only assigns fields.
         */
        @JvmStatic
        val ZERO: Point2 = Point2(0, 0);
        private val encodedStrings = run {
            val data =
                ""
            val decoder = decodeAll(data)
            decoder
        }

        private fun decodeAll(data: String): Array<String?> {
            val exit = arrayOfNulls<String>(2)
            var i = 0
            var start = -1
            val END = data.length

            // The first chunk is eight characters long, and each later chunk's length is the code
            // of the character just before it. The key is 16, so position 0 is XORed with 16 xor
            // 114 = 98.
            var len: Int = 8
            while (start < data.length) {
                val decoded: String? =
                    decodeString(16, prepareChars(data.substring(++start, start + len)))
                exit[i++] = decoded
                start += len
                if (start < END) {
                    len = data[start].toInt()
                } else {
                    break
                }
            }
            return exit
        }

        private fun prepareChars(`in`: String): CharArray {
            val ch_out = `in`.toCharArray()
            // Only a one-character chunk is first XORed with 99.
            if (ch_out.size < 2) {
                ch_out[0] = (ch_out[0].toInt() xor 99).toChar()
            }
            return ch_out
        }

        private fun decodeString(key: Int, arr: CharArray): String {
            for (i in arr.indices) {
                val `val`: Int
                `val` = when (i % 7) {
                    0 -> 114
                    1 -> 122
                    2 -> 82
                    3 -> 76
                    4 -> 27
                    5 -> 91
                    else -> 99
                }
                arr[i] = (arr[i].toInt() xor (key xor `val`)).toChar()
            }
            // Interning makes equal decoded texts share one pooled String instance.
            return String(arr).intern()
        }
    }

}

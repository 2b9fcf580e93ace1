/*
 * Holds one name value, set once when the object is first used, from strings unpacked out of a
 * literal. The init block walks the literal as length-prefixed segments, and each segment is xored
 * with a seven-step repeating mask before it is stored.
 */
package com.jetbrains.toolbox

object AppInfo {
    var name: String = ""
        private set

    init {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val str = ""
        var j = -1
        var len = 63
        while (true) {
            j++
            decoded[count++] = decodeString(73, toXorChars(str.substring(j, j + len)))
            j += len
            if (j >= str.length) {
                break
            }
            // The char just after a segment gives, as its code, the length of the next segment.
            len = str[j].code
        }
        // The cast holds only if the loop filled both slots.
        val values = decoded as Array<String>
        name = values[1]
        // The second write wins, so name ends up as values[0].
        name = values[0]
    }

    private fun toXorChars(input: String): CharArray {
        val xorChars = input.toCharArray()
        // Strings shorter than two chars get an extra xor on their first char.
        if (xorChars.size < 2) {
            xorChars[0] = (xorChars[0].code xor 0x6b).toChar()
        }

        return xorChars
    }

    private fun decodeString(param: Int, xorChars: CharArray): String {
        for ((index, _) in xorChars.withIndex()) {
            // The mask entry is chosen by index % 7, so chars 1, 8 and 15 all use 63 xored with
            // param.
            xorChars[index] = (xorChars[index].code xor (param xor
                when(index % 7) {
                    0 -> 67
                    1 -> 63
                    2 -> 70
                    3 -> 5
                    4 -> 76
                    5 -> 65
                    else -> 107
                })
            ).toChar()
        }

        return String(xorChars).intern()
    }
}

/*
 * Builds a fixed, read-only string-to-string map once, on first access to the object. The init
 * block reads two encoded blocks chunk by chunk and turns each chunk into a string with xorChars
 * and then xorDecode. It stores the 14 results in order and then pairs array slots as keys and
 * values.
 */
package com.jetbrains.toolbox

object ConstantMap {

    @JvmStatic
    val map: Map<String, String>

    /**
     * XOR mask that xorChars applies only to chunks of one character.
     */
    private val xor = 79.toChar()

    init {
        val array = Array(14) { "" }
        var index = 0
        var s = ""
        var length: Int = "".length
        var i = 4
        var c: String
        var k: Int = -1
        var key = 43
        var secondBlock = false
        // Each encoded block is a run of chunks, each one followed by the length of the next
        while (true) {
            // A chunk starts one past the length marker at k and is i characters long; the first
            // block begins with length 4 and key 43.
            c = s.substring(++k, i + k).xorChars().xorDecode(key)
            array[index++] = c
            k += i
            if (k < length) {
                // The character at k is a length marker: its code gives the size of the next
                // chunk.
                i = s[k].code
                continue
            }
            // After the first block, the cursor is reset for the second block (first length 4, key
            // 83); the loop ends when the second block runs out.
            if (secondBlock) break
            s = ""
            length = "".length
            i = 4
            k = -1
            key = 83
            secondBlock = true
        }
        // Seven pairs cover all 14 slots exactly once, taken out of order; if two decoded keys
        // were equal, mapOf would keep the later pair.
        map = mapOf(
                array[5] to array[4],
                array[10] to array[13],
                array[12] to array[7],
                array[9] to array[11],
                array[1] to array[6],
                array[3] to array[0],
                array[8] to array[2],
        )
    }

    private fun String.xorChars(): CharArray = toCharArray().apply {
        if (size >= 2) return@apply
        elementAt(0).let {
            this[0] = it.code.xor(xor.code).toChar()
        }
    }

    /**
     * Every character is XORed with a seven-step constant cycle and with the fixed key; for key 43
     * at position 0 the mask is 56 xor 43 = 19. interned results share one instance.
     */
    private fun CharArray.xorDecode(index: Int): String {
        return buildString {
            var symbolIndex = index
            for (i in 0 until size) {
                val it = get(i).code
                fun foo() = when (i % 7) {
                    0 -> 56
                    1 -> 59
                    2 -> 48
                    3 -> 90
                    4 -> 80
                    5 -> 9
                    else -> 79
                }
                append((it.xor(foo().xor(symbolIndex))).toChar())

            }
        }.intern()
    }

}

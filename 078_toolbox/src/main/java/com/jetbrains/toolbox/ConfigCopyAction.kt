/*
 * Moves one value inside a fR. After context.g is called with one decoded name, the value under
 * another name is turned into an object, g is called on it with a third name, and it is handed to
 * context.c under a fourth name. The names come from two packed tables decoded at initialisation.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object ConfigCopyAction : Lambda<Unit>(1), Function1<fR, Unit> {
    private val strings: Array<String> = Array(5) { "" }

    // Decodes two packed string tables, each with its own first chunk length and key
    init {
        var count = 0
        // count is not reset between the two tables, so the second table's entries land after the
        // first's in strings. Each table has its own first chunk length and key.
        for ((packed, firstChunk, key) in listOf(Triple("", 17, 3), Triple("", 14, 21))) {
            val length = packed.length
            var chunkLength = firstChunk
            var index = -1
            while (true) {
                index++
                strings[count++] = decode(key, unmask(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = packed[index].code
            }
        }
    }

    override fun invoke(context: fR): Unit {
        this.copyConfig(context)
    }

    public fun copyConfig(context: fR) {
        context.g(strings[0])
        val obj = ItemUtils.asObject(context.a(strings[4]))
        obj.g(strings[3])
        context.c(strings[1], obj as fN)
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x49).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 13
                1 -> 115
                2 -> 83
                3 -> 108
                4 -> 50
                5 -> 45
                else -> 73
            }
            // At position 7 the mask cycles back to 13, so with key 3 the char is xored with 14.
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/*
 * Singleton callback that calls g on the target with the first decoded string, but only when the
 * ordering factory's provider for that target reports a nonzero count. A count of zero returns
 * without touching the target.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.functions.Function1

internal object ProcessActionHandler : Function1<fR, Unit> {
    override fun invoke(target: fR) {
        // A fresh provider is created from the factory on every invocation.
        if (ToolOrdering.factory.create(target).provider.count == 0) {
            return
        }
        target.g(strings[0])
    }

    /**
     * This is filled when the object initializes, so invoke always finds the table ready.
     */
    private val strings: Array<String> = decodeStrings()

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // There are two slots, and count advances once per decoded part.
        val result = arrayOfNulls<String>(2)
        val packed = ""
        var count = 0
        var length = '\u0012'.code
        var pos = -1
        // Parts after the first are preceded by their length
        while (true) {
            pos++
            result[count++] = decode(25, prepare(packed.substring(pos, pos + length)))
            pos += length
            if (pos >= packed.length) {
                break
            }
            length = packed[pos].code
        }
        return result as Array<String>
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A one-character part is XORed once more here before decoding.
            chars[0] = (chars[0].code xor 0x20).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 115
                1 -> 95
                2 -> 57
                3 -> 6
                4 -> 11
                5 -> 112
                else -> 32
            }
            // The mask repeats every seven characters and is combined with the key before the XOR.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/*
 * A stateless singleton callback: given an fR, it finds that item's store through
 * SortHelper.FACTORY.forItem and reads the repository count. Only when the count is not zero does
 * it call g on the same fR with a table string. The MESSAGES table is built once, when the object
 * initializes, from length-prefixed, XOR-masked chunks with the fixed seed 82.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal object StaleItemCleaner : Lambda<Unit>(1), (fR) -> Unit {
    private val MESSAGES: Array<String> = buildMessages()

    override fun invoke(properties: fR) {
        cleanStale(properties)
    }

    private fun cleanStale(properties: fR) {
        val store = SortHelper.FACTORY
            .forItem(properties)

        val count = store
            .repository
            .count

        // A zero count leaves properties untouched; any other value, including a negative one,
        // falls through to the call below.
        if (count == 0) {
            return
        }

        // Only entry 1 of the two-slot table is used.
        properties.g(MESSAGES[1])
    }

    // Unpacks the length-prefixed entries of the encoded message table.
    private fun buildMessages(): Array<String> {
        // There is a single segment here, so the loop ends as soon as offset runs past it, with no
        // segment switch.
        val table = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val packedLength = "".length
        // The first chunk is three characters long, and offset++ skips each length character
        // before the next substring.
        var chunkLength = '\u0003'.code
        var offset = -1
        while (true) {
            offset++
            table[count++] = decode(82, prepare(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= packedLength) {
                break
            }
            chunkLength = packed[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        // A one-character chunk is first XORed with 0x68.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x68).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The seed is fixed at 82. For example, index 2 is XORed with 82 xor 75 = 25, and
            // index 9 repeats that mask.
            val mask = when (index % 7) {
                0 -> 30
                1 -> 6
                2 -> 75
                3 -> 13
                4 -> 66
                5 -> 64
                else -> 104
            }
            chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/*
 * Removes one fixed property from a VmOptions when run as a one-argument function. The property
 * name is decoded once, when the object is first initialised, into the strings table that
 * closeStream reads.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object CloseAction : Lambda<Unit>(1), Function1<VmOptions, Unit> {
    private val strings: Array<String> = Array(2) { "" }

    // Decodes the packed string table chunk by chunk
    init {
        val packed = ""
        val length = packed.length
        var chunkLength = 17
        var count = 0
        var index = -1
        // Each pass reads a chunk starting at index+1. After a first chunk of 17 chars at 0..16,
        // the char at 17 gives the next chunk length, and the next chunk starts at 18.
        while (true) {
            index++
            strings[count++] = decode(103, unmask(packed.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= length) {
                break
            }
            chunkLength = packed[index].code
        }
    }

    override fun invoke(options: VmOptions): Unit {
        this.closeStream(options)
    }

    public fun closeStream(options: VmOptions) {
        options.removeProperty(strings[0])
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x62).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 20
                1 -> 109
                2 -> 79
                3 -> 24
                4 -> 64
                5 -> 125
                else -> 98
            }
            // Key 103 is combined with a mask that repeats every seven positions; for example,
            // position 9 uses mask 79, so that char is xored with 40.
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

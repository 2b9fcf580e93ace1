/*
 * Deletes one fixed property from a VmOptions when invoked. The property name is the second entry
 * of a strings table decoded once at initialisation.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object RemoveAction : Lambda<Unit>(1), Function1<VmOptions, Unit> {
    private val strings: Array<String> = Array(2) { "" }

    // Decodes the packed string table chunk by chunk
    init {
        val packed = ""
        val length = packed.length
        // Chunks are read back to back, each followed by one char giving the next chunk's length.
        // The first chunk is 6 chars at 0..5, its length char sits at 6, and the next chunk starts
        // at 7.
        var chunkLength = 6
        var count = 0
        var index = -1
        while (true) {
            index++
            strings[count++] = decode(43, unmask(packed.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= length) {
                break
            }
            chunkLength = packed[index].code
        }
    }

    override fun invoke(options: VmOptions): Unit {
        this.removeEntry(options)
    }

    public fun removeEntry(options: VmOptions) {
        options.removeProperty(strings[1])
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4c).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 9
                1 -> 85
                2 -> 118
                3 -> 48
                4 -> 44
                5 -> 78
                else -> 76
            }
            // Key 43 with mask 9 at position 0 gives an xor of 34.
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

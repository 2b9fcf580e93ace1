/*
 * Writes a file-derived value into a VmOptions under a fixed property name: the File given at
 * construction goes through FileValueConverter.convert and then setProperty. The names are decoded
 * once into a companion table that every instance shares.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Each instance carries its own File, while the decoded names live in the companion and are shared
 * by all instances.
 */
internal class FileEntryWriter(private val file: File) : Lambda<Unit>(1), Function1<VmOptions, Unit> {
    override fun invoke(options: VmOptions): Unit {
        this.writeEntry(options)
    }

    public fun writeEntry(options: VmOptions) {
        options.setProperty(strings[1], FileValueConverter.convert(this.file))
    }

    companion object {
        private val strings: Array<String> = Array(2) { "" }

        // Decodes the packed string table chunk by chunk
        init {
            val packed = ""
            val length = packed.length
            var chunkLength = 2
            var count = 0
            var index = -1
            while (true) {
                index++
                strings[count++] = decode(90, unmask(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = packed[index].code
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-char chunks get this extra xor with 0x56 before decode; longer chunks pass
            // through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 53
                    1 -> 92
                    2 -> 106
                    3 -> 69
                    4 -> 93
                    5 -> 3
                    else -> 86
                }
                // With key 90, position 0 uses mask 53, so the char is xored with 111.
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Marks an ExtensionProject record as failed with the protocol and action given at construction,
 * using the first unpacked string as host. The companion unpacks that array once, and all
 * instances share it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ExtensionProject

class HandleFailedProject(private val protocol: String, private val action: String) {
    operator fun invoke(project: ExtensionProject) {
        project.host = names[0]
        project.protocol = protocol
        project.action = action
        project.successful = false
    }

    companion object {
        private val names: Array<String> = unpack("", 7, 49)

        // Splits the packed literal into length-prefixed chunks and decodes each one
        private fun unpack(packed: String, firstLength: Int, key: Int): Array<String> {
            // There are exactly two slots, so the literal must split into two chunks.
            val result = arrayOfNulls<String>(2)
            var count = 0
            var chunkLength = firstLength
            var index = -1
            while (true) {
                index++
                result[count++] = decode(key, unmask(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packed.length) {
                    break
                }
                // The character after each chunk gives the next chunk's length. With a first
                // length of 7, the chunk spans 0 to 6, the character at 7 sets the next length,
                // and the next chunk starts at 8.
                chunkLength = packed[index].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // A single-character chunk carries an extra mask on its only character
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // This applies only to one-character chunks, before the keyed XOR in decode.
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 47
                    1 -> 37
                    2 -> 3
                    3 -> 91
                    4 -> 120
                    5 -> 53
                    else -> 72
                }
                // For example, at i = 3 the mix is 91, so 49 xor 91 = 106 is XORed into that
                // character.
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            // Interning returns the canonical String instance for equal contents.
            return String(chars).intern()
        }
    }
}

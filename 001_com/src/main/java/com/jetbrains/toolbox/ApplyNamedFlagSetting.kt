/*
 * Stores a project flag under the captured name with the captured enabled value. The flag's middle
 * argument is the second entry of a string table that the companion builds once, when it first
 * loads. To build it, the packed literal is cut into chunks, and each chunk is unmasked and then
 * decoded with a fixed key.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectSettings2

internal class ApplyNamedFlagSetting(
    private val name: String,
    private val enabled: Boolean
) : (ProjectSettings2) -> Unit {
    fun applyNamed(settings: ProjectSettings2) {
        // strings[1] is the second decoded chunk, and the !! throws if no second chunk was stored.
        settings.putProjectFlag(name, strings[1]!!, enabled)
    }

    override fun invoke(p1: ProjectSettings2) {
        applyNamed(p1)
    }

    companion object {
        // The packed literal holds the encoded strings; every chunk after the first is preceded by its length.
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val packed = ""
            val length = packed.length
            var chunkLength = 2
            var position = -1
            while (true) {
                position++
                result[index++] = decode(122, unmask(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                // The code of the character at the current position gives the next chunk's length,
                // and the increment at the top of the loop steps past it.
                chunkLength = packed[position].code
            }
            result
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get the extra XOR on their first character, and longer
            // chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, and each character is XORed with the
                // key combined with its position's value.
                val shift = when (i % 7) {
                    0 -> 98
                    1 -> 17
                    2 -> 15
                    3 -> 111
                    4 -> 24
                    5 -> 120
                    else -> 117
                }
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }
}

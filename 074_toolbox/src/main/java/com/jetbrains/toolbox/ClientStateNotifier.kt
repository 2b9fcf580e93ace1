/*
 * Sends a text response built from two strings held in the companion, then tells the host's
 * notifier that something changed. The strings are rebuilt once, when the companion initialises.
 * Each one comes from a length-prefixed blob whose chunks are XOR-decoded with a key and a mask
 * that cycles every seven positions.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.InteropBootstrap

class ClientStateNotifier(private val host: ApiHost) {
    suspend operator fun invoke(unit: Unit) {
        // notifyChanged is reached only after this dispatch returns. The Unit argument is never
        // read, and the third argument is left empty.
        host.scope().dispatch(InteropBootstrap.createTextResponse(
            strings[0]
            , strings[1]
            , ""
        ))
        host.notifier().notifyChanged()
    }
    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // Two decryptInto calls share this four-slot array. The second call starts writing at
            // the index the first one returns, so their results sit back to back.
            val result = arrayOfNulls<String>(4)
            val next = decryptInto(result, 0, "", 13, 58)
            decryptInto(result, next, "", 47, 32)
            result as Array<String>
        }

        // Walks the encoded blob chunk by chunk; each chunk's length is stored in the char before it.
        // Returns the next free slot of the target array.
        private fun decryptInto(target: Array<String?>, start: Int, encoded: String, firstChunk: Int, key: Int): Int {
            var index = start
            var chunk = firstChunk
            var pos = -1
            while (true) {
                pos++
                target[index++] = decode(key, flipSingleChar(encoded.substring(pos, pos + chunk)))
                // This step skips over the chunk text, leaving pos on the next length char, which
                // the pos++ at the loop top then steps past. For example, with chunk 13 the first
                // text is 0 until 13, its successor's length sits at 13, and the next text starts
                // at 14.
                pos += chunk
                if (pos >= encoded.length) {
                    break
                }
                chunk = encoded[pos].code
            }
            return index
        }

        private fun flipSingleChar(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is XORed with key xor mask, and the mask repeats every seven indices.
                // intern() lets equal decoded strings share one pooled instance.
                val mask = when (i % 7) {
                    0 -> 109
                    1 -> 114
                    2 -> 83
                    3 -> 92
                    4 -> 35
                    5 -> 64
                    else -> 126
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

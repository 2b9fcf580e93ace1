/*
 * Turns a string into a tagged hash. The constructor argument is encoded as UTF-8 and hashed with
 * the MessageDigest algorithm named by entry 3 of a decoded string table. The result is entry 2 of
 * that table followed by FileUtils2.bytesToString of the digest. The table is built once, when the
 * class loads: decodeStrings cuts length-prefixed parts out of two blocks and runs each part
 * through scramble and then decrypt. The parameter of apply is never read, so an instance returns
 * the same value for any input.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class DigestFunction(private val arg: String) :
    Function<String, String> {
    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks, each part prefixed by its length
        private fun decodeStrings(): Array<String> {
            val parts = arrayOfNulls<String>(5)
            var count = 0
            var data = ""
            var length = data.length
            var partLength = 2
            var offset = -1
            var key = 88
            var lastBlock = false
            while (true) {
                // Each pass first skips one char. On the first pass offset moves from -1 to 0.
                // Later passes step over the length char: with partLength 2 the part is chars 0-1,
                // char 2 gives the next length, and the next part starts at 3.
                offset++
                parts[count++] = decrypt(key, scramble(data.substring(offset, offset + partLength)))
                offset += partLength
                if (offset < length) {
                    partLength = data[offset].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                data = ""
                length = data.length
                partLength = 7
                offset = -1
                key = 15
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return parts as Array<String>
        }

        private fun scramble(s: String): CharArray {
            val p = s.toCharArray()
            if (p.size < 2) {
                // Only one-char parts get this extra XOR; longer parts pass through unchanged.
                p[0] = (p[0].code xor 0x63).toChar()
            }
            return p
        }

        private fun decrypt(key: Int, p: CharArray): String {
            for (i in p.indices) {
                val mask = when (i % 7) {
                    0 -> 0x1d
                    1 -> 0xf
                    2 -> 0x3a
                    3 -> 0x53
                    4 -> 0x37
                    5 -> 0x48
                    else -> 0x63
                }
                // The mask repeats every seven chars and is combined with the block key, so index
                // 8 is XORed with key xor 0xf, the same as index 1.
                p[i] = (p[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(p).intern()
        }
    }

    override fun apply(str: String): String {
        val instance: MessageDigest = MessageDigest.getInstance(strings[3])
        instance.update(arg.toByteArray(Charsets.UTF_8))
        return strings[2] + FileUtils2.bytesToString(instance.digest())
    }
}

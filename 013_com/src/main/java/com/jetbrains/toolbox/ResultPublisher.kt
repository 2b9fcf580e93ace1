/*
 * Publishes a CertificateInfo by enqueuing its details() on an ActionHandler under an event name
 * from a private two-entry string table, which is built once from a packed literal.
 */
package com.jetbrains.toolbox

class ResultPublisher(private val payload: ActionHandler) : (CertificateInfo) -> Unit {
    override fun invoke(certificate: CertificateInfo) {
        // details() is called on each invocation, so the enqueued value reflects the certificate
        // at the time it is published.
        payload.enqueue(strings[1], certificate.details())
    }

    private companion object {
        // Encoded strings, unpacked from length-prefixed chunks of one literal
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = "".length
            // The first chunk is two characters long; each later length comes from the code of the
            // character that follows the previous chunk.
            var chunk = 2
            var offset = -1
            while (true) {
                offset++
                result[count++] = decode(39, prepare(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Single-character chunks get an extra XOR before decoding
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk is XORed with 0x2a here and again in decode, so at index 0
                // its total mask is 0x2a xor (39 xor 52) = 42 xor 19 = 57.
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        // XORs each character with the seed and a key cycling through seven values
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 52
                    1 -> 55
                    2 -> 67
                    3 -> 61
                    4 -> 22
                    5 -> 78
                    else -> 42
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}

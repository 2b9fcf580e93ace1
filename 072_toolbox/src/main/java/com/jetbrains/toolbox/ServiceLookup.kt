/*
 * Guards service lookup: a(serviceName) forwards to an SZ provider only when the requested name
 * contains at least one of six decoded fragments, and otherwise throws IllegalStateException. The
 * companion decodes two length-prefixed tables in sequence, each with its own key, into one array.
 * Indices from the second table therefore continue after those of the first.
 */
package com.jetbrains.toolbox

import org.b.a.u.PB
import org.b.g.S3
import org.b.g.SZ

class ServiceLookup : S3 {
    /**
     * Fragments are matched as substrings anywhere in the requested name, so a single hit is
     * enough to allow the lookup.
     */
    private val names: MutableList<String> = mutableListOf(
        decodedStrings[0],
        decodedStrings[2],
        decodedStrings[9],
        decodedStrings[8],
        decodedStrings[1],
        decodedStrings[6],
    )

    /**
     * One SZ instance is created per ServiceLookup and reused for every permitted lookup.
     */
    private val provider = SZ()

    override fun a(serviceName: String): PB {
        if (!names.any { serviceName.contains(it) }) {
            // The rejected name is placed between decoded strings 7 and 5 in the message, and the
            // provider is never called in this case.
            throw IllegalStateException(decodedStrings[7] + serviceName + decodedStrings[5]);
        }

        return provider.a(serviceName);
    }

    private companion object {
        private val decodedStrings: Array<String> = buildStrings()

        // Decodes two length-prefixed tables, the first with key 19 and the second with key 12.
        private fun buildStrings(): Array<String> {
            val result = mutableListOf<String>()
            var prefix = ""
            var offset = -1
            var length = prefix.length
            var len = 6
            var mask = 19
            while (true) {
                offset++
                val suffix = prefix.substring(offset, offset + len)
                val decoded = decodeString(mask, toDecodeBuffer(suffix))
                result.add(decoded)
                offset += len
                // While data remains, the next character gives the following segment length. Once
                // the first table under mask 19 is exhausted, the loop resets offset, len and
                // length and switches to the second table under mask 12. It stops after that table
                // ends.
                if (offset < length) {
                    len = prefix[offset].code
                    continue
                }
                if (mask == 12) {
                    break
                }
                prefix = ""
                length = prefix.length
                len = 8
                offset = -1
                mask = 12
            }
            return result.toTypedArray()
        }

        private fun toDecodeBuffer(input: String): CharArray {
            val buffer = input.toCharArray()
            // Only single-character segments get this extra XOR with 53, before the per-position
            // key is applied.
            if (buffer.size < 2) {
                val new = buffer[0].code xor 53
                buffer[0] = new.toChar()
            }
            return buffer
        }

        private fun decodeString(base: Int, buffer: CharArray): String {
            for (i in buffer.indices) {
                // Uses the same seven-slot cycling key as the other decoder but with different
                // constants; each slot value is XORed with the mask passed as base.
                val offset = when (i % 7) {
                    0 -> 15
                    1 -> 115
                    2 -> 68
                    3 -> 113
                    4 -> 24
                    5 -> 48
                    else -> 53
                }
                val new = buffer[i].code xor (offset xor base)
                buffer[i] = new.toChar()
            }
            return String(buffer).intern()
        }
    }
}

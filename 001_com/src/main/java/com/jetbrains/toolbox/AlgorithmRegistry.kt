/*
 * Resolves an algorithm name to a Qc through one shared Tb factory, but only when the name
 * contains one of six allowed entries from a lookup table that the companion builds once per class
 * load. Any other name raises IllegalStateException, whose message is also built from that table.
 */
package com.jetbrains.toolbox

import org.b.a.t.Qc
import org.b.g.Tb
import org.b.g.Tf

internal class AlgorithmRegistry : Tf {

    private val supportedAlgorithms: List<String> = listOf(
        stringTable[2], stringTable[3], stringTable[6], stringTable[4], stringTable[7], stringTable[9]
    )

    private val factory: Tb = Tb()

    override fun a(algName: String): Qc {
        // Matching is by substring, not equality, so any name that contains an allowed entry
        // passes, and the scan stops at the first match.
        if (supportedAlgorithms.any { algName.contains(it) }) {
            return factory.a(algName)
        } else {
            // The message wraps the rejected name between two table entries.
            throw IllegalStateException("${stringTable[5]}$algName${stringTable[8]}")
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val stringTable: Array<String> = run {
            val strings = arrayOfNulls<String>(10)
            var index = 0
            var key = 77
            var chunk = 7
            var pos = -1
            var encoded = ""
            var secondPart = false
            while (true) {
                pos++
                val current = encoded.substring(pos, pos + chunk).toCharArray()
                if (current.size < 2) {
                    current[0] = current[0].code.xor(0x58).toChar()
                }
                for (i in current.indices) {
                    val mask = key xor when (i % 7) {
                        0 -> 0x0B
                        1 -> 0x6A
                        2 -> 0x03
                        3 -> 0x42
                        4 -> 0x19
                        5 -> 0x7E
                        else -> 0x58
                    }
                    current[i] = current[i].code.xor(mask).toChar()
                }
                strings[index++] = String(current).intern()
                pos += chunk
                // Data left in the current pass keeps the loop going; otherwise the first pass
                // switches to the second, and the end of the second pass stops the loop.
                if (pos < encoded.length) {
                    // every further piece is prefixed by its length
                    chunk = encoded[pos].code
                    continue
                }
                if (secondPart) break
                encoded = ""
                chunk = 0x13
                pos = -1
                key = 0x5E
                secondPart = true
            }
            strings as Array<String>
        }
    }
}

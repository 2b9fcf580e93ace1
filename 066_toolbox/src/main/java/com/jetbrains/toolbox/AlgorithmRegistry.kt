package com.jetbrains.toolbox

import org.b.a.t.Qc
import org.b.g.Tb
import org.b.g.Tf

/// Algorithm registry for the signature verification of signed data
internal class AlgorithmRegistry : Tf {
    companion object {
        private val strings = buildStrings()
        
        /// decodes the string table; the length of every chunk after the first is stored in the char before it
        private fun buildStrings(): Array<String> {
            val decodedStrings = arrayOfNulls<String>(10)
            var decodedStringsIndex = 0
            var encoded = ""
            var chunkSize = 19
            var key = 126
            var secondPart = false
            var currentChunk = -1
            while (true) {
                currentChunk++
                decodedStrings[decodedStringsIndex++] = xorChunk(key, prepareChunk(encoded.substring(currentChunk, currentChunk + chunkSize)))
                currentChunk += chunkSize
                if (currentChunk < encoded.length) {
                    chunkSize = encoded[currentChunk].code
                    continue
                }
                if (secondPart) break
                // the second part of the table is decoded with its own key
                secondPart = true
                encoded = ""
                chunkSize = 8
                key = 6
                currentChunk = -1
            }
            @Suppress("UNCHECKED_CAST")
            return decodedStrings as Array<String>
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        private fun xorChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 56
                    1 -> 110
                    2 -> 77
                    3 -> 21
                    4 -> 75
                    5 -> 30
                    else -> 121
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    /// wraps the [Tb] lookup to restrict the supported algorithms to the allowed ones
    private val algorithmNames = listOf(strings[3], strings[7], strings[9], strings[5], strings[1], strings[8])

    private val registry: Tb = Tb()

    override fun a(algName: String): Qc {
        if (algorithmNames.none { algName.contains(it) }) {
            throw IllegalStateException(strings[2] + algName + strings[0])
        }
        return registry.a(algName)
    }
}

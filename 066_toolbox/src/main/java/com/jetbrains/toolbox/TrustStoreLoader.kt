/*
 * Loads a resource through CertChainVerifier's class loader and wraps it in a new
 * CertChainVerifier. If the resource is missing, the call goes to throwWithCause. The resource
 * name and the message come from a two-entry table decoded once, in a single pass with one key.
 */
package com.jetbrains.toolbox

class TrustStoreLoader internal constructor() {
    fun loadVerifier(): CertChainVerifier {
        // The new verifier owns and closes the stream. Each call opens a fresh stream, and each
        // verifier parses its own root certificate.
        return CertChainVerifier::class.java.classLoader.getResourceAsStream(strings[0])
            ?.let { stream -> CertChainVerifier(stream) }
            ?: throwWithCause(strings[1])
    }
    
    companion object {
        private val strings = buildStrings()
        
        /// decodes the string table; the length of every chunk after the first is stored in the char before it
        private fun buildStrings(): Array<String> {
            val decodedStrings = arrayOfNulls<String>(2)
            var decodedStringsIndex = 0
            val encoded = ""
            var chunkSize = 11
            val key = 19
            var currentChunk = -1
            while (true) {
                currentChunk++
                decodedStrings[decodedStringsIndex++] = xorChunk(key, prepareChunk(encoded.substring(currentChunk, currentChunk + chunkSize)))
                currentChunk += chunkSize
                // A chunk count other than two fails: a third chunk overruns the two-slot array,
                // and with fewer chunks the unchecked cast returns an array that still holds a
                // null.
                if (currentChunk >= encoded.length) break
                chunkSize = encoded[currentChunk].code
            }
            @Suppress("UNCHECKED_CAST")
            return decodedStrings as Array<String>
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // One-character chunks get an extra XOR with 0x20 first.
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        private fun xorChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 26
                    1 -> 90
                    2 -> 97
                    3 -> 36
                    4 -> 50
                    5 -> 1
                    else -> 32
                }
                // Example: index 9 uses mask 97 (9 % 7 = 2), so that character is XORed with 19
                // xor 97.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

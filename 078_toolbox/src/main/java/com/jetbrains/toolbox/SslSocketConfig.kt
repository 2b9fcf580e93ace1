/*
 * Pairs an SSLSocketFactory with a CertAddingTrustManager as an immutable value with field-based
 * equality, hashing and a labelled toString. Equality and hashing rely on each field's own equals
 * and hashCode, so two instances match only as far as those fields do. Labels come from a private
 * string table decoded once in the companion.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

class SslSocketConfig(val socketFactory: SSLSocketFactory, val options: CertAddingTrustManager) {

    override fun toString(): String {
        // Table strings serve as the labels placed before each field's own string form.
        return (strings[3]) + socketFactory + (strings[2]) + options + ""
    }

    override fun hashCode(): Int {
        // Combines the two hashes as 31 * factoryHash + optionsHash, so hashes 10 and 3 give 313;
        // this matches equals, which compares the same two fields.
        var result = socketFactory.hashCode()
        result = 31 * result + options.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // The identity check short-circuits before the type test; null or any other type gives
        // false.
        return this === other || (other is SslSocketConfig && socketFactory == other.socketFactory && options == other.options)
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        private fun toMutableChars(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            if (chars.size < 2) {
                // A single-character string is XORed with 54; longer strings are left for
                // decodeString.
                chars[0] = (chars[0].code xor 54).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // With key 84 at position 1, the mask is 84 xor 79 = 27.
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 32
                    1 -> 79
                    2 -> 30
                    3 -> 50
                    4 -> 77
                    5 -> 109
                    else -> 54
                })).toChar()
            }
            return String(chars).intern()
        }

        // Two encoded blocks, each a run of chunks where every chunk after the first is prefixed by its length
        private fun buildStrings(): Array<String> {
            val result: Array<String?> = arrayOfNulls<String>(4)
            var idx = 0
            var encoded = ""
            var length = encoded.length
            var chunkSize = 12
            var key = 84
            var i = -1
            var secondBlock = false

            while (true) {
                i++
                result[idx++] = decodeString(key, toMutableChars(encoded.substring(i, i + chunkSize)))
                i += chunkSize
                if (i < length) {
                    chunkSize = encoded[i].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                encoded = ""
                length = encoded.length
                chunkSize = 15
                key = 23
                i = -1
            }
            // A slot left null fails the cast to String.
            return result.map { it as String }.toTypedArray()
        }
    }
}

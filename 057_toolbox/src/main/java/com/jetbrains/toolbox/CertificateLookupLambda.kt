/*
 * Submits one X509 certificate to the pin store obtained from a CertificateCheckingTrustManager.
 * At class load, its companion prepares a two-slot string table using the same chunked XOR
 * unmasking as the other lambdas here.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import java.security.cert.X509Certificate

internal class CertificateLookupLambda(
    val certificate: X509Certificate,
    val owner: CertificateCheckingTrustManager,
) {
    suspend fun invokeSuspend(scope: CoroutineScope) {
        // The store is looked up through the static accessor on every call rather than held as a
        // field.
        val trust = CertificateCheckingTrustManager.getPinStore(owner)
        trust.submitCertificate(certificate)
    }

    companion object {
        private val messages: Array<String?>

        init {
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = "".length

            // first chunk has a fixed length, each later one is prefixed by its length
            var nextBreak = 47
            // from begins at -1 because it is incremented before each substring, which places the
            // first chunk at index 0 and each later chunk just past its length character.
            var from = -1

            while (true) {
                val to = 30
                from++
                decoded[index] = decrypt(to, prepareChars(source.substring(from, from + nextBreak)))

                index++
                from += nextBreak

                if (from >= length) break

                nextBreak = source[from].code
            }
            messages = decoded
        }

        private fun prepareChars(str: String): CharArray {
            val chars = str.toCharArray()
            // Only a chunk of fewer than two chars gets its first char flipped by an extra XOR
            // here; longer chunks reach decrypt untouched.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, barr: CharArray): String {
            val length = barr.size
            val firstKey = key
            var pos = 0

            while (pos < length) {
                val codeKey: Int
                val current = barr[pos]
                when (pos % 7) {
                    0 -> codeKey = 102
                    1 -> codeKey = 110
                    2 -> codeKey = 61
                    3 -> codeKey = 70
                    4 -> codeKey = 49
                    5 -> codeKey = 13
                    else -> codeKey = 19
                }

                barr[pos] = (current.code xor (firstKey xor codeKey)).toChar()
                pos++
            }
            // intern() returns the canonical instance, so identical decoded strings share one
            // object.
            return String(barr).intern()
        }
    }
}

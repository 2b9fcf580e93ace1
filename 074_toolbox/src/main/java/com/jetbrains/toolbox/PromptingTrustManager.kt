/*
 * X509 trust manager that defers server checks to a wrapped delegate and only acts when that
 * delegate rejects the chain. On rejection, each certificate that the trust store does not accept
 * is turned into a CertificateSubmission, and the calling thread blocks until its result
 * completes. The original exception is rethrown afterwards in every case. Client checks always
 * throw, and no accepted issuers are reported.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

class PromptingTrustManager(
    val delegate: X509TrustManager,
    private val trustChecker: CertificateTrustStore
) : X509TrustManager {
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val flag = SealedMessage.getFlag()
        try {
            // The delegate's verdict comes first; the loop below runs only when it throws
            // CertificateException.
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // User trusted cert check
            if (chain != null) {
                for (cert in chain) {
                    // Certificates the store already accepts are skipped without creating a
                    // submission.
                    if (!trustChecker.isTrusted(cert)) {
                        // runBlocking holds the handshake thread until the submission's result has
                        // completed.
                        runBlocking {
                            CertificateSubmission(cert, this@PromptingTrustManager).also { it.result.await() }
                        }
                    }
                    // A nonzero flag stops the loop after the first certificate, whether or not it
                    // was submitted.
                    if (flag != 0) {
                        break
                    }
                }
            }
            // Rethrown even when submissions were made, so this call never passes a chain the
            // delegate rejected.
            throw e
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Every client check fails, with a message taken from the decoded strings.
        throw UnsupportedOperationException(strings[2])
    }

    override fun getAcceptedIssuers(): Array<out X509Certificate> {
        return arrayOf()
    }

    private companion object {
        // Messages are stored encoded and decoded when the class is initialized
        private val strings: Array<String> = ArrayList<String>().also {
            // The single unpack call supplies every message, and index 2 is used by
            // checkClientTrusted.
            unpack("", 12, 107, it)
        }.toTypedArray()

        // Each chunk's length is given by the character that precedes it
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                into.add(decode(key, maskChars(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) {
                    return
                }
                length = packed[index].code
            }
        }

        private fun maskChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // One-character chunks get an extra XOR with 3 before decode.
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 52
                    1 -> 5
                    2 -> 7
                    3 -> 124
                    4 -> 71
                    5 -> 52
                    else -> 3
                }
                // The mask is key xor a salt chosen by position mod 7, and the decoded result is
                // interned.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

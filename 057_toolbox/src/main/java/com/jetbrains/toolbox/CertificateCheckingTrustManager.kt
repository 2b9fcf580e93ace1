/*
 * Wraps an X509TrustManager for server checks, and the delegate decides first. When the delegate
 * rejects a chain, certificates the pin store does not yet trust are passed to requestTrust, and
 * then the original exception is rethrown. Client checks are refused outright, and no accepted
 * issuers are reported.
 */
package com.jetbrains.toolbox

import c.a.runBlocking
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal class CertificateCheckingTrustManager(val delegate: X509TrustManager,
                                               private val pinStore: CertificateTrustManager) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // Client authentication is not supported; the message is taken from the encoded string
        // table.
        throw UnsupportedOperationException(strings[0])
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (certificateException: CertificateException) {
            // every certificate the pin store does not trust yet is handed to it, the chain stays rejected
            chain?.forEach { certificate ->
                if (!pinStore.isTrusted(certificate)) {
                    // requestTrust runs inside runBlocking, so each request finishes before the
                    // loop moves on and before the rethrow.
                    runBlocking {
                        pinStore.requestTrust(certificate)
                    }

                }
            }
            // The handshake still fails here even when trust was just requested; the pin store's
            // answer does not change this call's result.
            throw certificateException
        }

    }

    /**
     * Returns no issuers, whatever the delegate would report.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

    private companion object {
        // messages are kept encoded, each entry prefixed by its length
        private val strings: Array<String> = ArrayList<String>(3).also {
            unpack("", 35, 35, it)
        }.toTypedArray()

        // Reads a first entry of firstLength chars, then entries each prefixed by a char whose
        // code is its length, until packed is used up.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into.add(decode(key, unmask(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) {
                    return
                }
                length = packed[start].code
                start++
            }
        }

        private fun unmask(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        // XORs each char with key XOR one of seven masks picked by index mod 7, then interns the
        // result.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 64
                    1 -> 2
                    2 -> 12
                    3 -> 120
                    4 -> 82
                    5 -> 31
                    else -> 15
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}

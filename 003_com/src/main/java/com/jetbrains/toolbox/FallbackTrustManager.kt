/*
 * Wraps a platform X509TrustManager so that server chains it rejects are recorded in a separate
 * certificate store before the rejection goes on to the caller. Server checks go to the delegate
 * first, and only on a CertificateException does the chain reach knownCertStore. Client-side
 * checks are refused outright, with a message from the companion's string table, which is decoded
 * once when the class loads.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class FallbackTrustManager(
    val delegate: X509TrustManager,
    private val knownCertStore: CertificateTrustManager
) : X509TrustManager {

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            if (chain != null) {
                for (it in chain) {
                    if (!knownCertStore.isTrusted(it))
                        knownCertStore.addCertificate(it)
                }
            }
            // Rethrowing keeps the handshake failing even after the chain is recorded, so storing
            // a certificate does not by itself accept this connection.
            throw e
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw UnsupportedOperationException(c[1])
    }

    /**
     * An empty array means this manager advertises no accepted issuers of its own.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

    private companion object {
        // XOR-encoded string table, decoded once at class load.
        @Suppress("UNCHECKED_CAST")
        private val c: Array<String> = arrayOfNulls<String>(3).also {
            unpack("", 12, 114, it, 0)
        } as Array<String>

        // Each entry after the first is prefixed by a char holding its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var next = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out[next++] = xorDecode(key, toXorChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    return next
                }
                length = packed[index].code
            }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 75
                    1 -> 29
                    2 -> 114
                    3 -> 88
                    4 -> 100
                    5 -> 84
                    else -> 30
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Wraps an X509TrustManager: server chains that the delegate accepts pass through unchanged. When
 * the delegate throws CertificateException, each certificate the pin checker does not trust is
 * passed with this manager to a PinCheckCoroutine given to BP.a, and the original exception is
 * then rethrown. Client checks always throw UnsupportedOperationException, and no accepted issuers
 * are reported. The companion exposes the private pin checker and holds a three-entry string
 * table.
 */
package com.jetbrains.toolbox

import c.a.BP
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class PinningTrustManager(val delegate: X509TrustManager, private val pinChecker: CertificateTrustManager) : X509TrustManager {
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        val decodedStrings = ApplicationStrings.decodedStrings
        try {
            // A normal return from the delegate accepts the chain, and nothing below runs.
            this.delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // A null chain skips the pin loop, but the exception is still rethrown.
            if (chain != null) {
                val certificates = chain

                for (cert in certificates) {
                    if (!this.pinChecker.isTrustedCertificate(cert)) {
                        BP.a(null, PinCheckCoroutine(cert, null, this), 1, null)
                    }
                    // Only the first certificate is looked at when decodedStrings is set.
                    if (decodedStrings != null) break
                }
            }

            // The rethrow runs on every failure path, so this method never returns normally once
            // the delegate has rejected the chain.
            throw e
        }
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // The message comes from strings[2].
        throw UnsupportedOperationException(strings[2])
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }

    companion object {
        @JvmStatic
        fun getPinChecker(e: PinningTrustManager): CertificateTrustManager {
            return e.pinChecker
        }

        /**
         * Characters are XORed with 79 combined with a mask chosen by position modulo 7.
         */
        private val strings: Array<String> =
                (fun(): Array<String> {
                    // Entries are packed; every entry after the first is prefixed by its length.
                    val stringData = ""
                    val result = Array(3) { "" }
                    var index = 0
                    // The first entry's length is fixed at 18; every later length is read from a
                    // prefix character.
                    var entryLength = 18
                    var offset = -1
                    while (true) {
                        offset++
                        val charArrayOfStringData = stringData.substring(offset, offset + entryLength).toCharArray()
                        if (charArrayOfStringData.size < 2) {
                            charArrayOfStringData[0] = (charArrayOfStringData[0].code xor 73).toChar()
                        }

                        for (x in charArrayOfStringData.indices) {
                            val mask = when (x % 7) {
                                0 -> 3
                                1 -> 58
                                2 -> 54
                                3 -> 115
                                4 -> 66
                                5 -> 28
                                else -> 73
                            }
                            charArrayOfStringData[x] = (charArrayOfStringData[x].code xor (79 xor mask)).toChar()
                        }
                        result[index] = String(charArrayOfStringData).intern()
                        index++
                        offset += entryLength
                        if (offset >= stringData.length) break
                        entryLength = stringData[offset].code
                    }
                    return result
                })()
    }
}

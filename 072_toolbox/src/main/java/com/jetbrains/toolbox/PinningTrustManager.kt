/*
 * Wraps an X509TrustManager for server checks, letting the delegate decide. When the delegate
 * rejects a chain, every certificate in it that the CertificateManager does not already trust is
 * added to it, and then the same exception is rethrown, so the check still fails. Client checks
 * are refused and no issuers are advertised.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

class PinningTrustManager(
    val delegate: X509TrustManager,
    private val certStore: CertificateManager
) : X509TrustManager {
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val sharedValues = ChannelInfo2.getSharedValues()
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (certificateException: CertificateException) {
            // A null chain skips recording and goes straight to the rethrow.
            if (chain != null) {
                var index = 0
                do {
                    if (index >= chain.size) {
                        break
                    }
                    val cert = chain[index]
                    if (!certStore.isTrusted(cert)) {
                        certStore.addCertificate(cert)
                    }
                    index++
                } while (sharedValues != null)
            }
            // Rethrowing the delegate's own exception keeps the failure visible to the caller even
            // after the certificates are stored.
            throw certificateException
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Always throws, so this manager cannot validate client certificates.
        throw UnsupportedOperationException(strings[0])
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return emptyArray()
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table from its length-prefixed encoded chunks.
        init {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val dataLength = "".length
            // One block, key 122, first chunk length 35; the cast needs exactly three chunks.
            var chunkLength = 35
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(122, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= dataLength) {
                    break
                }
                chunkLength = data[pos].code
            }
            strings = result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 45
                    1 -> 5
                    2 -> 11
                    3 -> 123
                    4 -> 124
                    5 -> 93
                    else -> 33
                }
                // For key 122 at index 0 the xor value is 122 xor 45 = 87.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}

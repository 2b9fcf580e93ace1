/*
 * Wraps another X509TrustManager for server checks. The delegate checks every chain first; when it
 * throws, the chain's certificates that the CertificateTrustManager does not yet trust are handed
 * to it, and then the same exception is rethrown, so the handshake still fails. Client checks are
 * refused with an exception, and no accepted issuers are offered. A companion initializer builds
 * the small string table used for the refusal message.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

class DelegatingTrustManager(val delegate: X509TrustManager, private val certStore: CertificateTrustManager) :
    X509TrustManager {
    companion object {
        /**
         * Filled once by the companion init below; checkClientTrusted reads entry 2.
         */
        private val strings: Array<String>

        init {
            val decoded = Array(3) {""}
            var count = 0

            // A string shorter than two characters gets its first character XORed with 66 before
            // the main decode pass.
            fun prepare(string : String) : CharArray {
                val chars = string.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].toInt() xor 66).toChar()
                }
                return chars
            }

            // Each character is XORed with key xor a mask picked by its index modulo 7, so the
            // mask pattern repeats every seven characters; the result is interned.
            fun decode(key: Int, cs: CharArray): String {
                for (index in cs.indices) {
                    val mask: Int
                    mask = when (index % 7) {
                        0 -> 76
                        1 -> 91
                        2 -> 28
                        3 -> 14
                        4 -> 47
                        5 -> 126
                        else -> 66
                    }
                    cs[index] = (cs[index].toInt() xor (key xor mask)).toChar()
                }
                return java.lang.String(cs).intern()
            }
            val data = ""
            val length = data.length
            var chunkLength = 12
            var position = -1
            // Chunks sit back to back: the first is 12 characters, and the character after each
            // chunk gives the next chunk's length; position++ steps over that length character,
            // and the loop stops once position reaches the end.
            while (true) {
                position++
                decoded[count++] = decode(76, prepare(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = data[position].toInt()
            }
            strings = decoded
        }
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // Read before delegating so the catch block can decide whether to walk the whole chain.
        val state = AppItem.getState()
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // With a null chain there is nothing to record, so the delegate's exception is
            // rethrown unchanged.
            val certificates = chain ?: throw e

            // With a null state only the first certificate reaches the store, because the break
            // ends the loop after one pass.
            for (certificate in certificates) {
                if (!certStore.isTrusted(certificate)) {
                    certStore.addCertificate(certificate)
                }
                // Leave the loop when no state is set
                if (state == null) break
            }

            // Recording certificates never turns a failure into success; the caller still gets the
            // delegate's exception.
            throw e
        }
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        throw UnsupportedOperationException(strings[2])
    }

    /**
     * An empty array means this manager names no issuers when asked.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return emptyArray()
    }
}

/*
 * Wraps a platform X509TrustManager for TLS server checks. The wrapped delegate decides whether a
 * chain passes. Only when it throws a CertificateException does this class walk the presented
 * chain: it asks certificateChecker about each certificate, blocks on requestTrust for each one
 * that is not trusted, and then rethrows the delegate's exception. Client checks are refused, and
 * no accepted issuers are reported. A private companion builds a message table once, when the
 * class loads, by cutting a packed string into length-prefixed pieces and unmasking each piece.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

/**
 * Delegates server checks to [delegate]; when it rejects a chain, every certificate that
 * [certificateChecker] does not trust is handled before the rejection is rethrown.
 */
class DelegatingTrustManager : X509TrustManager {

    /**
     * Public, so callers can reach the wrapped manager; it alone decides whether a chain passes.
     */
    val delegate: X509TrustManager

    private val certificateChecker: CertificateTrustManager

    /**
     * @constructor Creates a new [DelegatingTrustManager] wrapping the given [delegate].
     *
     * @param delegate The [X509TrustManager] to be wrapped.
     */
    constructor(delegate: X509TrustManager, certificateChecker: CertificateTrustManager) {
        this.delegate = delegate
        this.certificateChecker = certificateChecker
    }

    /**
     * @see [javax.net.ssl.X509TrustManager.checkServerTrusted].
     */
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // A null guard state means every certificate of the chain is visited
        val flowState = FlowGuard.state()
        // If the delegate accepts the chain, the method returns at once, so certificateChecker is
        // consulted only for chains the delegate rejects.
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            if (chain != null) {
                var index = 0
                // With a non-null flowState the body runs once, so only chain[0] is checked; the
                // size check first keeps an empty chain from being indexed.
                do {
                    if (index >= chain.size) {
                        break
                    }
                    val certificate = chain[index]
                    if (!certificateChecker.isTrusted(certificate)) {
                        // runBlocking holds the calling handshake thread until requestTrust
                        // finishes, one certificate at a time.
                        runBlocking { certificateChecker.requestTrust(certificate) }
                    }
                    index++
                } while (flowState == null)
            }
            // The delegate's exception is rethrown in every rejection case, so this handshake
            // still fails even if trust was just granted.
            throw e
        }
    }

    /**
     * @see [javax.net.ssl.X509TrustManager.checkClientTrusted].
     */
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // Only server verification is supported; the message is entry 0 of the companion's table.
        throw UnsupportedOperationException(strings[0])
    }

    /**
     * @see [javax.net.ssl.X509TrustManager.getAcceptedIssuers].
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // An empty array, so no issuer list is offered to peers.
        return arrayOf()
    }

    private companion object {
        // Messages, unmasked from the block below when the class loads
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // Room for three messages, filled in the order their pieces appear in data.
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = '#'.code
            var pos = -1
            while (true) {
                // Each piece is preceded by one char whose code is the piece's length, except the
                // first, whose length is chunk's start value. For example, with chunk 35, pos goes
                // from -1 to 0 and the piece is chars 0 to 34; pos then becomes 35, and data[35]
                // gives the next length.
                pos++
                result[count++] = decode(73, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-char piece gets this extra flip; longer pieces go to decode unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Masks repeat every seven chars, so index 8 uses the same mask as index 1; each
                // char is XORed with key xor mask, and the resulting string is interned.
                val mask = when (index % 7) {
                    0 -> 19
                    1 -> 99
                    2 -> 31
                    3 -> 127
                    4 -> 105
                    5 -> 19
                    else -> 44
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

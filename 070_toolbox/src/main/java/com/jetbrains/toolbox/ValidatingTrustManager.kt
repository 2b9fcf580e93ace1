/*
 * Wraps an X509TrustManager so that the delegate checks each server chain first. When the delegate
 * rejects a chain, every certificate the CertificateTrustStore does not accept as an issuer is
 * passed to CertificateValidationLambda under runBlocking. The original CertificateException is
 * then thrown again. Client checks are refused, and no accepted issuers are reported. Messages
 * come from a three-entry strings table in the companion object.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

class ValidatingTrustManager(val delegate: X509TrustManager, private val checker: CertificateTrustStore) :
    X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Every call throws, so this manager never validates client chains.
        throw UnsupportedOperationException(strings[1])
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val strings = ConfigReader.descriptors
        try {
            // If the delegate accepts the chain, the method returns normally with no further
            // checks.
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // A null chain skips the loop and goes straight to the rethrow.
            if (chain != null) {
                for (certificate in chain) {
                    if (!checker.isAcceptedIssuer(certificate)) {
                        // runBlocking holds the calling thread until the coroutine completes, so
                        // certificates are handled one at a time.
                        runBlocking(block = CertificateValidationLambda(certificate, null, this))
                    }
                    // When ConfigReader.descriptors is non-null, only the first certificate in the
                    // chain is examined.
                    if (strings != null) {
                        break
                    }
                }
            }
            // The exception is rethrown in every case, so the chain stays rejected whatever the
            // loop did.
            throw e
        }
    }

    /**
     * Returning an empty array means no issuer is advertised.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

    companion object {
        // Strings are kept encoded; every chunk after the first is preceded by its length.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(3).also { unpack(it, "", 18, 112) } as Array<String>

        // Uses the same chunk layout as described above, but always fills from slot 0 and returns
        // nothing.
        private fun unpack(target: Array<String?>, data: String, firstLength: Int, key: Int) {
            var count = 0
            var length = firstLength
            var offset = -1
            while (true) {
                offset++
                target[count++] = unmask(key, toMaskedChars(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) return
                length = data[offset].code
            }
        }

        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        // XORs each character with key xor a salt that repeats every seven positions, then interns
        // the string.
        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 81
                    1 -> 84
                    2 -> 34
                    3 -> 112
                    4 -> 25
                    5 -> 99
                    else -> 14
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

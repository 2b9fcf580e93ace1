/*
 * Validates server certificate chains by deferring to a primary trust manager. When the primary
 * manager rejects a chain, its certificates that are not yet trusted are stored in a
 * CertificateManager before the rejection propagates. Client authentication is refused outright,
 * and no accepted issuers are advertised. A companion string table, decoded once when the class
 * loads, supplies the message for the refused client check.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class FallbackTrustManager(val primaryTrustManager: X509TrustManager, private val fallbackStore: CertificateManager) : X509TrustManager {
    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // Every call fails regardless of its arguments, so this manager can only serve the server
        // side of a handshake.
        throw UnsupportedOperationException(strings[2])
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // Read once before delegating; a non-null value later limits the recording loop to the
        // first certificate.
        val flags = InstalledApp.controlFlags()
        try {
            this.primaryTrustManager.checkServerTrusted(chain, authType)
            // A chain that passes returns here and leaves the fallback store untouched.
            return
        } catch (e: CertificateException) {
            // Records the untrusted certificates in the fallback store before failing.
            if (chain != null) {
                val certificates = chain
                var i1 = 0
                val length = certificates.size
                // The body runs at least once and an empty chain breaks on the first test; with
                // non-null flags only chain[0] is examined, so a three-certificate chain has one
                // certificate checked instead of all three.
                do {
                    if (i1 >= length) break
                    val c = certificates[i1]
                    // Certificates the store already trusts are skipped, which keeps duplicates
                    // out of it.
                    if (!this.fallbackStore.isTrusted(c))
                        this.fallbackStore.addCertificate(c)
                    i1++
                } while (flags == null)
            }
            // Also reached for a null chain, with nothing recorded; rethrowing the original
            // exception means recording never turns a rejection into acceptance.
            throw e
        }
    }

    /**
     * Empty, so no issuer hints are offered to peers.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

    companion object {
        private val strings = initStrings()

        // Builds the string table from its encoded form.
        private fun initStrings(): Array<String> {
            val table = Array(3) { "" }
            var index = 0
            val data = ""
            val length = data.length
            var step = 18
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(19, toChars(data.substring(pos, pos + step)))
                pos += step
                if (pos >= length) break
                // After each entry, the char that follows gives the length of the next entry.
                step = data[pos].code
            }
            return table
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character entries get this extra XOR before decode.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x6e).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 124
                    1 -> 35
                    2 -> 57
                    3 -> 44
                    4 -> 24
                    5 -> 42
                    else -> 110
                }
                // Each char is XORed with the key combined with one of seven fixed masks picked by
                // index, so index 7 reuses the mask of index 0.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

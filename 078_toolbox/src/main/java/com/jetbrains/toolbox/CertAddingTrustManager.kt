/*
 * Wraps another X509TrustManager for server certificate checks: each check goes to the delegate
 * first, and only when the delegate rejects the chain are the certificates that the
 * CertificateStore does not already trust added to that store. The same exception is then
 * rethrown, so the check still fails. Client checks are refused and no issuers are advertised. A
 * companion object builds a string table once, when the class loads, and the methods read it by
 * index.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class CertAddingTrustManager(val delegate: X509TrustManager, private val certStore: CertificateStore) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // Client authentication is not handled here; every call fails before the chain is looked
        // at.
        throw UnsupportedOperationException(strings[0])
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        val states = ProductDescriptor.state
        try {
            // A normal return from the delegate means the chain is accepted, so nothing is
            // recorded in the store.
            delegate.checkServerTrusted(chain, authType)
            return
        } catch (e: CertificateException) {
            // Record the rejected certificates before passing the failure on
            if (chain != null) {
                for (certificate in chain) {
                    // Only certificates the store does not report as trusted are added, so a
                    // certificate it already holds is not added again.
                    if (!certStore.isTrusted(certificate)) {
                        certStore.addCertificate(certificate)
                    }
                    if (states == null) {
                        break
                    }
                }
            }
            // Rethrowing the delegate's exception keeps the rejection: adding certificates to the
            // store does not make this check pass.
            throw e
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // An empty array means this manager advertises no accepted certificate authorities.
        return arrayOf()
    }

    companion object {
        private val strings: Array<String>

        init {
            // The string table is stored as one encoded, length-prefixed segment
            val result = Array(3) { "" }
            var index = 0
            val source = ""
            val length = source.length
            // The first piece has a fixed length of 35; after that, the character just past each
            // piece gives the next piece's length, and offset is advanced by one before each read
            // to skip it.
            var chunk = 35
            var offset = -1
            while (true) {
                offset++
                result[index++] = decode(116, prepare(source.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = source[offset].code
            }
            strings = result
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character piece gets an extra XOR with 8 on that character before the
                // shared decoding.
                chars[0] = (chars[0].code xor 8).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is XORed with the key XOR a mask picked by its position modulo 7;
                // for example, at index 0 with key 116 the character is XORed with 116 xor 72 =
                // 60.
                val mask = when (i % 7) {
                    0 -> 72
                    1 -> 41
                    2 -> 32
                    3 -> 109
                    4 -> 91
                    5 -> 73
                    else -> 8
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

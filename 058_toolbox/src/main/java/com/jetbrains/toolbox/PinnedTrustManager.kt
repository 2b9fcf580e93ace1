/*
 * Wraps an X509TrustManager so that server certificates the delegate rejects are recorded in a
 * CertificateManager before the failure is passed on. Server checks go to the delegate first. Only
 * when it throws CertificateException are the chain's certificates that pinStore does not yet know
 * added, and then the same exception is rethrown, so the handshake still fails on that attempt.
 * Client checks are refused outright, and no accepted issuers are advertised. Messages come from a
 * string table built in the companion.
 */
package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

public class PinnedTrustManager(val delegate: X509TrustManager, private val pinStore: CertificateManager) : X509TrustManager {
    public override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // This always throws, so the manager cannot be used to validate client certificates.
        throw UnsupportedOperationException(strings[0])
    }

    public override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // A null chain skips recording entirely. Certificates that pinStore already reports as
            // trusted are left alone, and only the others are added.
            chain?.forEach {
                if (!pinStore.isTrusted(it)) {
                    pinStore.addCertificate(it)
                }
            }
            // Rethrowing the original exception keeps the delegate's verdict and its message for
            // the caller.
            throw e
        }

    }

    public override fun getAcceptedIssuers(): Array<X509Certificate> {
        // An empty array means no issuer hints are offered to the peer.
        return emptyArray()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the encoded string table.
        private fun decodeStrings(): Array<String> {
            val result = Array(3) { "" }
            var count = 0
            val data = ""
            val length = data.length
            var chunk = '#'.code
            var pos = -1
            // Uses the same length-prefixed layout, with first length 35 ('#'), key 88 for every
            // entry and 3 slots in result.
            while (true) {
                pos++
                result[count++] = decodeString(88, toKeyChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            return result
        }

        private fun toKeyChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                // A one-character entry is XORed with 16 before the per-position pass.
                chars[0] = (chars[0].code xor 16).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                val length = chars.size
                if (index >= length) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val slot = index % 7
                val mask = if (slot != 0) {
                    if (slot != 1) {
                        if (slot != 2) {
                            if (slot != 3) {
                                if (slot != 4) {
                                    if (slot != 5) {
                                        16
                                    } else {
                                        29
                                    }
                                } else {
                                    111
                                }
                            } else {
                                115
                            }
                        } else {
                            18
                        }
                    } else {
                        23
                    }
                } else {
                    102
                }
                // Example: index 3 falls in slot 3 with mask 115, so the character is XORed with
                // 88 xor 115 = 43.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}

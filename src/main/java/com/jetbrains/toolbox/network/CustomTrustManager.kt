/*
 * Wraps a platform trust manager for server checks. When the wrapped manager rejects a chain, each
 * certificate not among its accepted issuers is recorded as pending with the certificate manager,
 * and the original failure is rethrown. Client authentication is refused outright.
 */
package com.jetbrains.toolbox.network

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

class CustomTrustManager(
    private val trustManager: X509TrustManager,
    private val certificateManager: CertificateManagerImpl
) : X509TrustManager {

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            trustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            if (chain != null) {
                for (certificate in chain) {
                    if (!isKnownCertificate(certificate)) {
                        // Blocks the handshake thread until the pending certificate is recorded.
                        runBlocking { certificateManager.addPendingCertificate(certificate) }
                    }
                }
            }
            // Rethrown so this connection still fails after recording.
            throw e
        }
    }

    fun isKnownCertificate(certificate: X509Certificate): Boolean {
        val issuers = trustManager.acceptedIssuers
        return issuers.contains(certificate)
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw UnsupportedOperationException("Client certificates are unsupported")
    }

    /**
     * Reports no issuers, regardless of the wrapped manager's list.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

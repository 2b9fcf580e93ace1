package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

/**
 * A custom implementation of X509TrustManager that provides additional certificate management features.
 * This class wraps a default X509TrustManager to allow for custom server certificate validation.
 *
 * @param trustManager The underlying X509TrustManager used for default certificate validation.
 * @param certificateManager The CertificateManager used to manage custom certificate trust mappings.
 */
internal class CustomTrustManager(
    val trustManager: X509TrustManager,
    private val certificateManager: CertificateManagerImpl
) : X509TrustManager {
    override fun checkClientTrusted(
        chain: Array<out java.security.cert.X509Certificate>?,
        authType: String?
    ) {
        throw UnsupportedOperationException("Client authentication is not implemented")
    }

    override fun checkServerTrusted(
        chain: Array<out java.security.cert.X509Certificate>?,
        authType: String?
    ) {
        try {
            trustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // if certificate validation fails populate certificateManager with pending certificates
            // to allow initiating process of manual acceptance
            chain?.forEach { cert ->
                if (!certificateManager.isKnownCertificate(cert)) {
                    runBlocking { certificateManager.addPendingCertificate(cert) }
                }
            }
            throw e
        }
    }

    override fun getAcceptedIssuers(): Array<out java.security.cert.X509Certificate> = arrayOf()
}

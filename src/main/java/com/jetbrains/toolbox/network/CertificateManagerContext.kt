/*
 * Bundles an SSL context, its socket factory and its X509 trust manager into one value whose
 * equality, hash and text form come from all three members.
 */
package com.jetbrains.toolbox.network

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class CertificateManagerContext(
    val sslContext: SSLContext,
    val socketFactory: SSLSocketFactory,
    val trustManager: X509TrustManager
) {
    override fun toString(): String =
        "CertificateManagerContext(sslContext=$sslContext, socketFactory=$socketFactory, trustManager=$trustManager)"

    override fun hashCode(): Int {
        // Folds the three member hashes together with the multiplier 31, so contexts that are
        // equal by the method below always share a hash.
        var result = sslContext.hashCode()
        result = 31 * result + socketFactory.hashCode()
        result = 31 * result + trustManager.hashCode()
        return result
    }

    /**
     * Two contexts are equal only when each pair of members is equal by its own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CertificateManagerContext) return false

        if (sslContext != other.sslContext) return false
        if (socketFactory != other.socketFactory) return false
        if (trustManager != other.trustManager) return false

        return true
    }
}

/*
 * Suspending wrapper that passes one certificate to the checker obtained from the delegating trust
 * manager.
 */
package com.jetbrains.toolbox

import java.security.cert.X509Certificate

internal suspend fun certificateVerifyCoroutine(certificate: X509Certificate, delegatingTrustManager: DelegatingTrustManager) {
    delegatingTrustManager.getCertificateChecker().submitCertificate(certificate)
}

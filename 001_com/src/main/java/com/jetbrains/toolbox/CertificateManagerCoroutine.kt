/*
 * Suspending wrapper that has the given trust manager refresh its SSL context.
 */
package com.jetbrains.toolbox

internal suspend fun certificateManagerCoroutine(certificateTrustManager: CertificateTrustManager) {
    certificateTrustManager.refreshSslContext()
  }

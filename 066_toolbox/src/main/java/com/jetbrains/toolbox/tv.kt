/*
 * Fetches the pin checker from the pinning trust manager and hands it the certificate; the
 * receiver is unused.
 */
package com.jetbrains.toolbox

import c.a.Cl

import java.security.cert.X509Certificate

internal suspend fun Cl.handleTrustedCertificate(certificate: X509Certificate, pinning: PinningTrustManager) {
  val trust = pinning.getPinChecker()
  trust.handleCertificate(certificate)
}

/*
 * Checks one certificate against the owner's pinned store from suspending code.
 */
package com.jetbrains.toolbox

import c.a.Bv
import java.security.cert.X509Certificate

internal suspend fun Bv.certificateVerifyLambda(owner: PinningTrustManager, cert: X509Certificate) {
    owner.getPinnedStore().verifyCertificate(cert)
}

/*
 * Ignores the snapshot pair it extends and only asks the given trust manager to reload its trust.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.config.ConfigSnapshot

internal suspend fun Pair<ConfigSnapshot, ConfigSnapshot>.reloadTrustSuspended(trust: CertificateTrustManager) {
  trust.reloadTrust()
}

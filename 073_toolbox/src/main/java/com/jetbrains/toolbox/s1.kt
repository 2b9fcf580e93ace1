/*
 * Suspending handler that makes the certificate trust store reload its SSL context.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

internal suspend fun certificateUpdateLambda(
    owner: CertificateTrustStore,
    pair: Pair<ToolboxSettings, ToolboxSettings>
) {
    owner.reloadSslContext()
}

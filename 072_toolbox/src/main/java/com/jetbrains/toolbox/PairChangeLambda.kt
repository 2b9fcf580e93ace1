/*
 * Reloads the certificate manager's trust whenever a pair of Settings arrives; the pair itself is
 * ignored.
 */
package com.jetbrains.toolbox

internal class PairChangeLambda(
    private val certificateManager: CertificateManager
) : (kotlin.Pair<Settings, Settings>) -> Unit {

    override fun invoke(ignored: kotlin.Pair<Settings, Settings>) {
        certificateManager.reloadTrust()
    }
}

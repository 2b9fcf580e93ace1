/*
 * Callback on a pair of State values that ignores both and reloads the certificate manager's trust
 * store.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ReloadCallback(
  private val manager: CertificateManager
) : Lambda<Unit>(1), (Pair<State, State>) -> Unit {

    override fun invoke(x: Pair<State, State>) {
        manager.reloadTrustStore()
    }
}

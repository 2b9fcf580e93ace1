/*
 * Reloads the manager's SSL setup whenever a change to a pair of tasks is reported.
 */
package com.jetbrains.toolbox

internal class ChangeRefreshTrigger(
    private val manager: CertificateTrustManager,
) : (Pair<Task, Task>) -> Unit {
    override operator fun invoke(p1: Pair<Task, Task>) {
        onPairChanged(p1)
    }

    /**
     * The pair's contents are ignored, so any change triggers reloadSsl.
     */
    fun onPairChanged(change: Pair<Task, Task>) {
        manager.reloadSsl()
    }
}

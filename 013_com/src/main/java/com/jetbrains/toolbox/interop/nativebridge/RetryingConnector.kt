/*
 * Opens a session on the LicenseSyncManager, retries sync with backoff, and calls refresh only if
 * a sync succeeded.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.LicenseSyncManager
import org.tinylog.Za.ZVk

internal class RetryingConnector(
    private val connector: LicenseSyncManager,
) : () -> Unit {
    override fun invoke() {
        connectWithRetry()
    }

    fun connectWithRetry() {
        connector.createSession()
        val products = NativePump.menuItems
        var succeeded = 0
        var attempt = 0
        val productsCopy = products
        val maxAttempt = 4
        // Retries the sync with exponential backoff between attempts
        while (attempt <= maxAttempt) {
            var result = 0
            try {
                connector.sync()
                result = 1
            } catch (e: Throwable) {
                ZVk.Zd.Zc(e)
                // Waits 1, 2, 4, 8, then 16 seconds; after five failures attempt reaches 5 and the
                // loop exits with no refresh.
                Thread.sleep((1 shl attempt) * 1000L)
                attempt++
                if (productsCopy != null) continue
            }
            // A failure while menuItems is null also reaches here with result 0, which ends the
            // retries.
            succeeded = result
            break
        }
        if (succeeded != 0) {
            connector.refresh()
        }
    }
}

/*
 * Opens a session on the update manager, then tries publishState with exponential back-off between
 * failures. It calls syncState only after a publish succeeds. The product list is read once at the
 * start and limits how many times it retries.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.UpdateManager2
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

private class RetryingConnector(private val connector: UpdateManager2) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        runWithRetry()
    }
    fun runWithRetry() {
        // Read before the loop, so a product list that appears later does not change the retry
        // decision.
        val products = NativePump.products()
        connector.initSession()
        var delaySeconds = 0
        var attempt = 0
        var succeeded = false
        val maxAttempt = 4
        // Attempts 0 to 4 give at most five tries. With no product list and every try failing, the
        // waits are 1, 2, 4, 8 and 16 seconds, 31 in all, including a wait after the last failure.
        while (attempt <= maxAttempt) {
            try {
                connector.publishState()
                succeeded = true
                break
            } catch (e: Throwable) {
                // Each failure is only logged, and the loop goes on to the next attempt.
                W7.i.a(e)
            }
            // Exponential back-off before the next attempt
            delaySeconds = 1 shl attempt
            Thread.sleep(delaySeconds * 1000L)
            attempt++
            // Retrying continues only while no product list is present
            if (products != null) break
        }
        if (succeeded) {
            connector.syncState()
        }
    }
}

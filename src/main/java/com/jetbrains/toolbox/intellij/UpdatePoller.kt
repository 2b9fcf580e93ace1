/*
 * Fires the update callback every thirty minutes, looping until its coroutine is cancelled.
 */
package com.jetbrains.toolbox.intellij

import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class UpdatePoller(private val fireUpdate: suspend () -> Unit) {
    suspend fun poll(scope: CoroutineScope) {
        while (true) {
            // Waits first, so no update fires at start.
            delay(Duration.ofMinutes(30).toMillis())
            fireUpdate()
        }
    }
}

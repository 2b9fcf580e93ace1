package com.jetbrains.toolbox

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RepeatAfterPeriod(
    private val period: Duration,
    private val action: suspend () -> Boolean
) {
    /**
     * Serialises callers so concurrent calls cannot run the action twice.
     */
    private val mutex = Mutex()
    private var lastPerformed = Instant.DISTANT_PAST

    /**
     * Performs the action if the period has passed since the last successful execution.
     */
    suspend fun performIfNecessary() = mutex.withLock {
        // DISTANT_PAST makes the first call always run.
        if (lastPerformed + period > Clock.System.now()) return@withLock
        // On false, lastPerformed stays unchanged, so the next call retries at once.
        if (action()) {
            lastPerformed = Clock.System.now()
        }
    }
}

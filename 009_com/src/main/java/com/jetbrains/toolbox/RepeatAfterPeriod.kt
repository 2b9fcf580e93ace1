/*
 * Runs a suspending action at most once per period, serialized by a mutex; it runs only once the
 * period has passed since the last successful run.
 */
package com.jetbrains.toolbox

import kotlin.time.Duration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class RepeatAfterPeriod private constructor(private val period: Duration, private val action: suspend () -> Boolean) {
    private val mutex = Mutex()
    private var lastPerformed: Instant = Instant.DISTANT_PAST

    suspend fun performIfNecessary() {
        mutex.withLock {
            if (lastPerformed + period <= Clock.System.now()) {
                // A false result leaves the timestamp unchanged, so the next call tries again at
                // once.
                if (action()) {
                    lastPerformed = Clock.System.now()
                }
            }
        }
    }
}

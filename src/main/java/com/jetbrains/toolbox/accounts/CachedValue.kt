/*
 * Memoizes a suspending computation for a time to live, eight hours by default, serializing
 * callers on a mutex so waiting callers reuse a fresh result.
 */
package com.jetbrains.toolbox.accounts

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private class CachedValue<T>(
    private val TTL: Duration = Duration.ofHours(8),
    private val computeValue: suspend () -> T?
) {
    private val mutex = Mutex()
    private var lastUpdated: Instant = Instant.MIN
    private var value: T? = null

    suspend fun await(): T? = getOrCompute()

    private suspend fun getOrCompute(): T? {
        mutex.withLock {
            // Re-validate cache
            if (value != null && lastUpdated.plus(TTL) > Instant.now()) {
                return value
            }

            // Update the value and cache it
            value = null
            // A null result is stored but never counts as cached, so every call retries; if this
            // throws, value stays null.
            val newValue = computeValue()
            lastUpdated = Instant.now()
            value = newValue
            return newValue
        }
    }
}

/*
 * Caches a suspend computation's result for a time-to-live, eight hours by default; a mutex makes
 * concurrent callers wait for one computation rather than each running it.
 */
package com.jetbrains.toolbox

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CachedValue<T>(duration: Duration = Duration.ofHours(8), private val computeValue: suspend () -> T?) {
  private val mutex = Mutex()
  private var lastUpdated = Instant.MIN
  private val TTL = duration
  private var value: T? = null

  suspend fun await(): T? {
    return getOrCompute()
  }

  private suspend fun getOrCompute(): T? {
    mutex.withLock {
      // A null result never counts as cached, so a computeValue that returns null runs again on
      // every call.
      if(value != null && lastUpdated.plus(TTL) > Instant.now()) return value

      value = null
      val computed = computeValue()
      lastUpdated = Instant.now()
      value = computed
      return computed
    }
  }
}

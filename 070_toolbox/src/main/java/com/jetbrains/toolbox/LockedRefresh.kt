/*
 * Runs RefreshTask under the config lock; runBlocking waits for it to finish, so the lock covers
 * the whole refresh.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking

class LockedRefresh(
  internal val outer: TelemetryReporter,
) {
  suspend operator fun invoke() {
    val lock = outer.getConfigLock()
    lock.lock()
    try {
      runBlocking { RefreshTask(this@LockedRefresh)() }
    } finally {
      lock.unlock()
    }
  }
}

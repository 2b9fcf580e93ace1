/*
 * Runs AccountTaskBody while holding the config lock, and releases the lock in finally even if the
 * body throws.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking

class LockedAccountTask(
  private val outer: StateController,
) {
  suspend operator fun invoke() {
    val lock = outer.outer.getConfigLock()
    lock.lock()
    try {
      runBlocking { AccountTaskBody(this@LockedAccountTask)() }
    } finally {
      lock.unlock()
    }
  }
}

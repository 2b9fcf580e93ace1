package com.jetbrains.toolbox.gateway.spaceport.utils

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs [action] on the first call only; later and concurrent calls wait for that run and then return without running it again.
 */
class Once(private val action: suspend () -> Unit) {
  private val mutex = Mutex()
  private var done = false

  suspend operator fun invoke() = mutex.withLock {
    if (!done) {
      done = true
      action()
    }
  }
}

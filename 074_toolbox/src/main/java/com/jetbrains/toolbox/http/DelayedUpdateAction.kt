package com.jetbrains.toolbox.http

import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Runs the action every five minutes, forever.
private suspend fun CoroutineScope.DelayedUpdateAction(action: suspend () -> Unit) {
  while (true) {
    delay(Duration.ofMinutes(5).toMillis())
    action()
  }
}

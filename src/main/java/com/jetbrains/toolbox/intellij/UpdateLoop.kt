/*
 * Repeatedly calls the update callback in a suspending loop that ends only when its coroutine is
 * cancelled.
 */
package com.jetbrains.toolbox.intellij

import java.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class UpdateLoop(private val fireUpdate: suspend () -> Unit) {
  // Fires an update every 30 minutes, forever.
  suspend operator fun invoke(scope: CoroutineScope) {
    while (true) {
      // The wait comes before each call, so the first update fires thirty minutes after the loop
      // starts.
      delay(Duration.ofMinutes(30L).toMillis())
      fireUpdate.invoke()
    }
  }
}

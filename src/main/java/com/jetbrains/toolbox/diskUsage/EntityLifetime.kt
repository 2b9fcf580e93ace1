package com.jetbrains.toolbox.diskUsage

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists

import fleet.kernel.onDispose
import fleet.kernel.rete.Rete

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

/**
 * Runs [action] in a child coroutine and joins it; the child is cancelled when the entity is
 * disposed. A [Rete] must be present in the coroutine context.
 *
 * The dispose registration is released once [action] returns or throws. The `exists` re-check
 * after registration covers the entity being retracted before the registration was made.
 */
suspend fun Entity.bindLifetime(action: suspend () -> Unit) {
  coroutineScope {
    // Lazy start keeps action from running until the dispose hook is registered and the entity is
    // re-checked.
    val childJob = launch(start = CoroutineStart.LAZY) { action() }
    val rete = checkNotNull(currentCoroutineContext()[Rete]) {
      "bindLifetime requires a Rete in the coroutine context"
    }
    val registration = this@bindLifetime.onDispose(rete) { childJob.cancel() }
    if (!exists()) {
      childJob.cancel()
      return@coroutineScope
    }
    childJob.start()
    try {
      // Cancellation of the caller also lands here, so the finally below still releases the
      // registration.
      childJob.join()
    }
    finally {
      registration.dispose()
    }
  }
}

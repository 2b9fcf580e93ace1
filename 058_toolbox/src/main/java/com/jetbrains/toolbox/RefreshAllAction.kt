/*
 * Logs a message, then runs cleanupItem on the registrar for each item in its store's root.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class RefreshAllAction(private val registrar: ListenerRegistrar) : () -> Unit {

  override fun invoke() {
    val trace = ProductDescriptor.getCachedInts()
    W7.i.b(logMessage)
    val tilePositions = ListenerRegistrar.getStore(registrar).root.items
    for (pos in tilePositions) {
      ListenerRegistrar.cleanupItem(registrar, pos)
      // With no cached ints, only the first item is cleaned up.
      if (trace == null) break
    }
  }

  companion object {
    private val logMessage = ""
  }
}

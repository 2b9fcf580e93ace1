/*
 * Suspends on one receive() call on the listener's owner and discards the result.
 */
package com.jetbrains.toolbox.interop.nativegui

internal class NativeGuiLoop(private val listener: ItemActivateListener) {
  suspend fun run() {
    listener.owner.receive()
  }
}

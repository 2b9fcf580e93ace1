/*
 * Keeps a session, options and item receiver, and on run passes all three to
 * InteropBootstrap.handleJsonRequest, suspending until it returns.
 */
package com.jetbrains.toolbox.interop.nativegui

import a.bB
import c.a.a.EK
import com.jetbrains.toolbox.ItemReceiver

internal class NativeGuiStarter(
  private val session: EK,
  private val options: bB,
  private val handler: ItemReceiver,
) {
  suspend fun run() {
    InteropBootstrap.handleJsonRequest(session, options, handler)
  }
}

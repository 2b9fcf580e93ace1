/*
 * Bundles a message channel, settings and API handle into a suspending block that passes all three
 * to InteropHandler.handleWithErrors and ignores its scope.
 */
package com.jetbrains.toolbox.interop.nativegui

import a.bB
import c.a.a.Dq
import com.jetbrains.toolbox.Api
import kotlinx.coroutines.CoroutineScope

// Runs the interop handler for the given channel.
private class GuiContextRunner(
  private val store: Dq<MessagePayload>,
  private val settings: bB,
  private val process: Api,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    InteropHandler.handleWithErrors(store, settings, process)
  }
}

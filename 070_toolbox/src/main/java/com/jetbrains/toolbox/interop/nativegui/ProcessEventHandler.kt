/*
 * Passes each received payload directly to the collector's a method.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.a.Dq

internal class ProcessEventHandler(private val collector: Dq<Payload>) {

  suspend fun invoke(payload: Payload) {
    collector.a(payload)
  }
}

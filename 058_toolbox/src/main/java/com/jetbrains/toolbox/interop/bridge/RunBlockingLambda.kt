/*
 * Suspend lambda that converts msg with readEntry and passes the resulting MessageBuffer to
 * channel.a.
 */
package com.jetbrains.toolbox.interop.bridge

import b.a.CY
import b.a.a.DT
import kotlin.rX

internal class RunBlockingLambda(val channel: DT<MessageBuffer>, val msg: rX) : suspend (CY) -> Unit {
  override suspend fun invoke(scope: CY) {
    channel.a(readEntry(msg))
  }

}

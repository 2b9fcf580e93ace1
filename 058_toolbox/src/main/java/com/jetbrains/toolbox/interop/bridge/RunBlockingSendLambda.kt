/*
 * Suspend lambda that passes an already built MessageBuffer straight to channel.a.
 */
package com.jetbrains.toolbox.interop.bridge

import b.a.CY
import b.a.a.DT

internal class RunBlockingSendLambda(val channel: DT<MessageBuffer>, val msg: MessageBuffer) : suspend (CY) -> Unit {
  override suspend fun invoke(scope: CY) {
    channel.a(msg)
  }
}

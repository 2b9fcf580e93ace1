/*
 * Yields the payload of d()'s result from the pump's handler, or null.
 */
package com.jetbrains.toolbox.interop.nativegui

private suspend fun requestPayload(pump: NativeMessagePump): ByteArray? {
    return pump.actionHandler.d()?.payload
}

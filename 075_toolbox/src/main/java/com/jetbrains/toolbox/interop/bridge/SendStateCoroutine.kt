/*
 * Sends the receiver's current state, converted by TrayInterop, and suspends until the channel
 * accepts it.
 */
package com.jetbrains.toolbox.interop.bridge

internal suspend fun StateSender.sendStateCoroutine() {
    channel.send(TrayInterop.toResponse(state))
}

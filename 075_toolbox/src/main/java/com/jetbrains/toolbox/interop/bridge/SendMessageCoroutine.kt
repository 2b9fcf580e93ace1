/*
 * Converts the pair through TrayInterop, then suspends until the channel accepts the result.
 */
package com.jetbrains.toolbox.interop.bridge

import kotlin.rX

internal suspend fun ResponseSender.sendMessageCoroutine(
   pair: rX
) {
    channel.send(TrayInterop.toResponseFromPair(pair))
}

package com.jetbrains.toolbox.interop.nativebridge

import kotlinx.coroutines.runBlocking

/**
 * Dispatches a raw message buffer into the message channel, blocking the calling
 * thread until it has been accepted.
 *
 * @param msg The buffered message to be dispatched.
 */
internal fun SendBufferCoroutine.sendBlocking(msg: MessageBuffer) {
    runBlocking {
        channel.send(msg)
    }
}

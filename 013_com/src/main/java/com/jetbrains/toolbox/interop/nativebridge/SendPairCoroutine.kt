package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.ProjectDetailStore
import kotlinx.coroutines.runBlocking

/**
 * Sends a pair of snapshots to the message channel, blocking the calling thread
 * until the encoded buffer has been accepted.
 *
 * @param pair The pair of snapshots received from the native layer.
 */
internal fun NativePairSender.sendBlocking(pair: Pair<ProjectDetailStore, ProjectDetailStore>) {
    runBlocking {
        channel.send(toMessageBuffer(pair))
    }
}

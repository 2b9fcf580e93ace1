/*
 * Suspending read step that takes the next item from the host's messages and returns its buffer,
 * or null if none is returned.
 */
package com.jetbrains.toolbox.interop.nativegui

import kotlinx.coroutines.CoroutineScope

internal class PumpReadCoroutine(val host : NativePumpHost) : suspend (CoroutineScope) -> ByteArray? {

    override suspend operator fun invoke(scope: CoroutineScope): ByteArray? {
        var msg = host.messages.c()
        return msg?.buffer
    }
}

/*
 * Wraps a channel and a message handler as a no-argument callback that launches a coroutine
 * calling handleMessage(owner) and returns without waiting for it.
 */
package com.jetbrains.toolbox.interop.bridge

import async.runtime.Coroutines
import async.runtime.channels.Channel
import messaging.NativeMessage

internal class AsyncLaunchAction(private val owner: Channel, private val handler: NativeMessage) :
    () -> Unit {
    override fun invoke() {
        runInBackground()
    }

    private fun runInBackground() {
        Coroutines.launch { handler.handleMessage(owner) }
    }
}

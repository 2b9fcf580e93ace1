/*
 * Wraps a subscription handle so that closing or cancelling it unsubscribes that handle from its
 * Subscribable.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class ChannelCloser<T>(private val flow: Subscribable<T>, private val handle: Int) : Closeable {

    fun cancel() {
        flow.unsubscribe(handle)
    }

    override fun close() {
        cancel()
    }
}

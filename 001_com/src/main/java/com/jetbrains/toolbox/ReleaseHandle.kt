/*
 * Wraps a subscription token so that calling release or close unsubscribes it from the flow it was
 * taken from.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class ReleaseHandle<T>(private val flow: StateFlow<T>, private val token: Int): Closeable {
    fun release() {
        flow.unsubscribe(token)
    }

    override fun close() {
        release()
    }
}

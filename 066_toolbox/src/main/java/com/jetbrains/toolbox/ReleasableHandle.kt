/*
 * Wraps one slot of an EventSource and releases it when closed.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class ReleasableHandle<T>(private val source: EventSource<T>, private val slot: Int) : Closeable {
    fun release() {
        source.release(slot)
    }
    
    override fun close() {
        release()
    }
}

/*
 * Releases a pooled slot back to its EntryIndex by index, via release or close.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class PooledResource<T>(
    private val pool: EntryIndex<T>,
    private val index: Int
) : Closeable {

    fun release() {
        pool.release(index)
    }

    override fun close() {
        release()
    }
}

/*
 * Returns one slot to the pool when closed, so a lease works with use blocks.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class ResourceLease<T>(private val pool: ReadOnlyFlow<T>, private val slot: Int): Closeable {

    fun release() {
        pool.release(slot)
    }

    override fun close() = release()

}

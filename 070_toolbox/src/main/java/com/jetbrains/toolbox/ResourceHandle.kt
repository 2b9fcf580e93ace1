/*
 * Wraps a registration id on a ReadOnlyFlow; drop and close both unregister it.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class ResourceHandle<T>(private val channel: ReadOnlyFlow<T>, private val id: Int) : Closeable {


    fun drop() {
        channel.unregister(id)
    }

    override fun close() {
        drop()
    }
}

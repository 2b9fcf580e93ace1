/*
 * Wraps one index of a ReadOnlyQueue so that closing it releases that index back.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class Resource<T>(
    private val source: ReadOnlyQueue<T>,
    private val `_index`: Int,
) : Closeable {
    fun release() {
        source.release(`_index`)
    }

    override fun close() {
        release()
    }
}

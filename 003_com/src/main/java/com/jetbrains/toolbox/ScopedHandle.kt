package com.jetbrains.toolbox

import java.io.Closeable

/**
 * A resource wrapper that releases its id in the owning
 * [Flow] when closed or released explicitly.
 *
 * Closing the handle is equivalent to invoking [release] directly.
 */
public final class ScopedHandle<T>(private val source: Flow<T>, private val id: Int) : Closeable {

    public final fun release() {
        source.release(this.id)
    }

    override fun close() {
        release()
    }
}

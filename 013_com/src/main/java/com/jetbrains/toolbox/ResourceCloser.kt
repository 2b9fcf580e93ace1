package com.jetbrains.toolbox

import java.io.Closeable

/**
 * A [Closeable] that passes [index] to [ObservableSource.setPriority] when closed.
 */
class ResourceCloser<T>(
    private val source: ObservableSource<T>, 
    private val index: Int
) : Closeable {

    fun releaseSlot() {
        source.setPriority(index)
    }

    override fun close() {
        releaseSlot()
    }
}

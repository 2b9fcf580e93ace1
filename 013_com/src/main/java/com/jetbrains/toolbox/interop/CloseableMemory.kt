/*
 * Copies bytes into native memory ending in a zero byte, which close frees, so callers can wrap it
 * in use blocks.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Memory
import java.io.Closeable

internal fun byteArrayPointer(data: ByteArray): CloseableMemory {
    // One extra byte holds the terminating zero: 5 data bytes allocate 6.
    val ptr = CloseableMemory(data.size + 1L)
    ptr.write(0L, data, 0, data.size)
    ptr.setByte(data.size.toLong(), 0)
    return ptr
}

internal fun stringPointer(str: String): CloseableMemory {
    return byteArrayPointer(str.toByteArray())
}

internal class CloseableMemory(size: Long) : Memory(size), Closeable {
    override fun close() {
        super.dispose()
    }
}

package com.jetbrains.toolbox.interop

/**
 * Copies [data] into native memory and appends a terminating zero byte.
 */
fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val pointer = CloseableMemory(data.size + 1L)
    pointer.write(0x0, data, 0x0, data.size)
    pointer.setByte(data.size.toLong(), 0x0.toByte())
    return pointer
}

fun stringPointer(str: String) = byteArrayPointer(str.toByteArray())

/*
 * Copies the bytes into a CloseableMemory one byte longer than the data and writes a zero at the
 * end, giving a null-terminated buffer.
 */
package com.jetbrains.toolbox.interop

fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val pointer = CloseableMemory(data.size + 1L)
    pointer.write(0, data, 0, data.size)
    // terminate the data.
    pointer.setByte(data.size.toLong(), 0)
    return pointer
}

/**
 * Encodes the string as UTF-8 first.
 */
fun stringPointer(str: String): CloseableMemory = byteArrayPointer(str.toByteArray(Charsets.UTF_8))

/*
 * Copies bytes into native memory and appends one zero byte as a terminator.
 */
package com.jetbrains.toolbox.interop

fun stringPointer(str: String): CloseableMemory = byteArrayPointer(str.toByteArray(Charsets.UTF_8))

/**
 * Empty data still allocates one byte, which holds only the zero.
 */
fun byteArrayPointer(data: ByteArray): CloseableMemory = CloseableMemory(data.size.toLong() + 1).apply {
    write(0, data, 0, data.size)
    setByte(data.size.toLong(), 0) }

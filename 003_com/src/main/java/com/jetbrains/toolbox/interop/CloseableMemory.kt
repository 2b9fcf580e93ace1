/*
 * Copies a string's UTF-8 bytes, or a byte array, into native memory followed by one zero byte.
 */
package com.jetbrains.toolbox.interop

fun stringPointer(str: String): CloseableMemory {
    return byteArrayPointer(str.toByteArray(Charsets.UTF_8))
}

fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val memory = CloseableMemory(data.size + 1L)
    memory.write(0, data, 0, data.size)
    memory.setByte(data.size.toLong(), 0)
    return memory
}

/*
 * Copies a string's bytes or a byte array into native memory and adds one trailing zero byte.
 */
package com.jetbrains.toolbox.interop

fun stringPointer(str: String) = byteArrayPointer(str.toByteArray())
fun byteArrayPointer(data: ByteArray) =
    CloseableMemory(data.size.toLong() + 1).apply {
        write(0, data, 0, data.size)
        setByte(data.size.toLong(), 0)
    }

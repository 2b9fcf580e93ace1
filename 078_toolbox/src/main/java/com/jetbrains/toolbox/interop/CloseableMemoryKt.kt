/*
 * Copies bytes into native memory as zero-terminated buffers; stringPointer encodes to UTF-8
 * first, and both read or set a shared cachedInts array.
 */
@file:JvmName("CloseableMemoryKt")

package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Item

fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val ints = getCachedInts()

    // One extra byte holds the terminator: 3 data bytes give a 4-byte block, with the zero at
    // offset 3.
    val memory = CloseableMemory(data.size + 1L)
    memory.write(0, data, 0, data.size)
    // Terminating zero byte
    memory.setByte(data.size.toLong(), 0)
    if (ints == null) Item.setCachedInts(IntArray(4))
    return memory
}

fun stringPointer(str: String): CloseableMemory = byteArrayPointer(str.toByteArray(kotlin.text.Charsets.UTF_8))

private var cachedInts: IntArray? = IntArray(4)

fun setCachedInts(ints: IntArray?) {
    cachedInts = ints
}

fun getCachedInts(): IntArray? = cachedInts

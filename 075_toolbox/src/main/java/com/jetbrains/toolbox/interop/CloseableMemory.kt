/*
 * Copies byte data into a zero-terminated native buffer for native calls, and holds a shared int
 * array that byteArrayPointer and Foundation.invoke read and replace through getFlags and
 * setFlags.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.ItemId

private var flagArray: IntArray? = IntArray(2)

fun setFlags(flags: IntArray?) {
    flagArray = flags
}

fun getFlags(): IntArray? {
    return flagArray
}

fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val flags = getFlags()
    // One extra byte for the terminating zero
    val byteArrayMemory = CloseableMemory(data.size + 1L)
    byteArrayMemory.write(0, data, 0, data.size)
    // The byte at offset data.size is zeroed, so a 3-byte input fills offsets 0 to 2 and gets its
    // terminator at offset 3 of the 4-byte block.
    byteArrayMemory.setByte(data.size.toLong(), 0.toByte())

    if (flags == null) {
        ItemId.setCachedIds(IntArray(1))
    }
    return byteArrayMemory
}

fun stringPointer(str: String): CloseableMemory {
    return byteArrayPointer(str.toByteArray())
}

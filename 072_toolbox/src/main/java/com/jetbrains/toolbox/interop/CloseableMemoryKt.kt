/*
 * Copies byte arrays and strings into native memory as zero-terminated buffers, and keeps a
 * file-level nullable IntArray that Foundation reads and replaces around each message send.
 */
@file:JvmName("CloseableMemoryKt")

package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Artifact

// Guard state shared with Foundation and Artifact.
private var scratch: IntArray? = null

fun setScratch(init: IntArray?) {
    scratch = init
}

fun getScratch(): IntArray? = scratch

fun byteArrayPointer(data: ByteArray): CloseableMemory {
    // Allocates one byte beyond the data to hold the terminator, so a 3-byte array gets a 4-byte
    // block.
    val retVal = CloseableMemory(data.size.toLong() + 1)
    val keys = getScratch()
    retVal.write(0, data, 0, data.size)
    // Terminating zero byte.
    retVal.setByte(data.size.toLong(), 0.toByte())
    if (keys != null) {
        Artifact.setScratch(IntArray(5))
    }
    return retVal
}

fun stringPointer(str: String): CloseableMemory {
    return byteArrayPointer(str.toByteArray())
}

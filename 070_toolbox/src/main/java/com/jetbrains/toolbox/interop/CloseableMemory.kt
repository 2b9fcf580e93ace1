/*
 * Copies bytes into a new native block with one trailing zero byte, so data can be passed as a
 * null-terminated pointer.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.BaseMessage

fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val pool = getPool()
    // One extra byte for the terminator: a 3-byte input gets 4 bytes, and index 3 is set to zero.
    val memory = CloseableMemory(data.size.toLong() + 1L)
    memory.write(0, data, 0, data.size)
    memory.setByte(data.size.toLong(), 0)
    pool ?: BaseMessage.setBuffer(IntArray(3))
    return memory
}

fun stringPointer(str: String): CloseableMemory {
    return byteArrayPointer(str.toByteArray())
}

fun setPool(newPool: Array<BaseMessage?>?) {
    pool = newPool
}

fun getPool(): Array<BaseMessage?>? {
    return pool
}

private var pool: Array<BaseMessage?>? = arrayOfNulls(4)

/*
 * Copies the bytes into a newly allocated native block one byte longer and stores a zero after
 * them, so native code sees terminated text; stringPointer first encodes with charset Cm.a.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.BaseSetting
import kotlin.text.Cm

var cachedStrings: Array<String?>? = null

fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val strings = cachedStrings
    // An empty array still yields a one-byte block holding only the zero.
    val memory = CloseableMemory(data.size + 1L)
    memory.write(0, data, 0, data.size)
    memory.setByte(data.size.toLong(), 0)
    if (strings != null) {
        BaseSetting.setActive(!BaseSetting.isActive())
    }
    return memory
}

fun stringPointer(str: String): CloseableMemory = byteArrayPointer(str.toByteArray(Cm.a))

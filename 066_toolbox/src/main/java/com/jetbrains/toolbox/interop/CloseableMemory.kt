/*
 * Copies a byte array, or a string encoded as UTF-8, into newly allocated native memory followed
 * by a zero byte. A file-level IntArray slot is set and read through its accessors, and while it
 * is null, each copy increments AbstractAction's counter.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.AbstractAction
import java.nio.charset.Charset

private var intBuffer: IntArray? = null

fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val buffer = intBuffer
    // One byte more than the data leaves room for the terminator, so 3 bytes allocate 4.
    val memory = CloseableMemory(data.size + 1L)
    memory.write(0L, data, 0, data.size)
    // terminate the copied bytes with a zero byte
    memory.setByte(data.size.toLong(), 0.toByte())
    if (buffer == null) {
        val count = AbstractAction.getCounter() + 1
        AbstractAction.setCounter(count)
    }
    return memory
}

fun stringPointer(str: String): CloseableMemory {
    val s = str
    val charset: Charset = Charsets.UTF_8
    return byteArrayPointer(s.toByteArray(charset))
}

fun setIntBuffer(b: IntArray?) {
    intBuffer = b
}

fun getIntBuffer(): IntArray? {
    return intBuffer
}

package com.jetbrains.toolbox.interop

// Copies the bytes into native memory followed by a terminating zero byte.
internal fun byteArrayPointer(data: ByteArray): CloseableMemory {
  return CloseableMemory(data.size.toLong() + 1L).apply {
    write(0, data, 0, data.size)
    setByte(data.size.toLong(), 0.toByte())
  }
}

fun stringPointer(str: String): CloseableMemory {
  return byteArrayPointer(str.toByteArray())
}

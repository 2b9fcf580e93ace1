/*
 * Copies a byte array or UTF-8 string into new native memory as a zero-terminated buffer.
 */
package com.jetbrains.toolbox.interop

fun byteArrayPointer(data: ByteArray): CloseableMemory {
  // One extra byte is allocated to hold the terminator.
  val mem = CloseableMemory((data.size + 1).toLong())
  mem.write(0, data, 0, data.size)
  mem.setByte(data.size.toLong(), 0)
  return mem
}

fun stringPointer(str: String): CloseableMemory {
  val byteArray = str.toByteArray(Charsets.UTF_8)
  return byteArrayPointer(byteArray)
}

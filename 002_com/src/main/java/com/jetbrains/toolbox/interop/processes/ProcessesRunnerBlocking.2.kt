package com.jetbrains.toolbox.interop.processes

import java.io.InputStream
import java.nio.ByteBuffer

private const val BYTES_BUFFER_SIZE: Int = 32 * 1024

private const val CHAR_BUFFER_SIZE: Int = 16 * 1024

private const val LF: Byte = '\n'.code.toByte() // line feed

private const val CR: Byte = '\r'.code.toByte() // carriage return

/**
 * Reads into buff until a CR or LF shows up in the new bytes, buff fills, or read returns 0 or -1.
 * buff must be array-backed.
 */
internal fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
  var newBytesCount = 0

  do {
    val array = buff.array()
    val offset = buff.arrayOffset() + buff.position()
    val sz = read(array, offset, buff.remaining())
    if (sz > 0) {
      newBytesCount += sz
      buff.position(buff.position() + sz)
      // Only the slice just read is scanned, from offset for sz bytes.
      val newLineBreakWasFound = array.asSequence().drop(offset).take(sz).any { char -> char == CR || char == LF }

      if (newLineBreakWasFound) {
        break
      }
      Thread.yield()
      if (buff.hasRemaining().not()) {
        break
      }
    }
    else {
      break
    }
  }
  while (true)

  return if (newBytesCount > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}

internal fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult = readToEnd(buff)

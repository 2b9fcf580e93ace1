/*
 * Copies byte data into native memory blocks with a trailing zero byte so they can be passed as
 * C-style strings. stringPointer encodes text and delegates to byteArrayPointer. byteArrayPointer
 * reads a module-level handle array that other code replaces through setHandles. A private string
 * table is built once at load by XOR-decoding length-prefixed chunks.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.EntryPath
import kotlin.text.BU

fun byteArrayPointer(data: ByteArray): CloseableMemory {
  val current = getHandles()
  
  // Allocates one byte more than the data so the terminator fits; a 5-byte array gives a 6-byte
  // block, with data at offsets 0..4 and zero at 5.
  val mem = CloseableMemory(data.size + 1L)
  val previous = current
  mem.write(0, data, 0, data.size)
  mem.setByte(data.size.toLong(), 0)
  // Advances EntryPath's state only when no handle array was set at entry.
  if (previous == null) EntryPath.setState(EntryPath.nextState())
  return mem
}

fun stringPointer(str: String): CloseableMemory {
  val byteArray = str.toByteArray(BU.a)
  return byteArrayPointer(byteArray)
}

/**
 * Starts as two null slots; Foundation.invoke may replace it with a three-slot array.
 */
private var handles: Array<EntryPath?>? = arrayOfNulls(2)
fun setHandles(b: Array<EntryPath?>?) {
  handles = b
}

fun getHandles(): Array<EntryPath?>? = handles

private val strings: Array<String?> = run {

  fun decodeString(decodeKey: Int, encoded: CharArray): String {
    var i = 0
    val len = encoded.size
    while (true) {
      if (i < len) {
        // XORs each char in place with the key combined with a seven-entry cycle chosen by
        // position; at index 8 the mask is 109 xor 103, since 8 % 7 = 1.
        encoded[i] = (encoded[i].code xor (decodeKey xor when (i % 7) {
          0 -> 121
          1 -> 103
          2 -> 35
          3 -> 118
          4 -> 3
          5 -> 30
          else -> 35
        })).toChar()
        i = i + 1
      }
      else {
        return String(encoded).intern()
      }
    }
  }

  fun decodeChars(s: String): CharArray {
    val encoded = s.toCharArray()
    // Only one-char inputs get an extra XOR with 35 before decoding.
    if (encoded.size < 2) encoded[0] = (encoded[0].code xor 35).toChar()
    return encoded
  }
  
  val arr = arrayOfNulls<String>(3)
  var counter = 0

  // Each literal is prefixed by a char holding the length of the next one
  val s = ""
  val length = s.length
  var chunk = 4
  var ii = -1
  while (true) {
    // The increment skips the prefix char that held this chunk's length; the first chunk has no
    // prefix and is 4 chars.
    ii++
    arr[counter++] = decodeString(109, decodeChars(s.substring(ii, ii + chunk)))
    ii += chunk
    if (ii >= length) {
      break
    }
    chunk = s[ii].code
  }

  arr

}

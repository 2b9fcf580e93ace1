/*
 * Adds a hash to a SettingsStore, taking it from one text field of the request Properties object.
 * The field name is the first of two strings, decoded once at class initialization. decodeChunks
 * walks a single blob of length-prefixed chunks with a fixed key of 123.
 */
package com.jetbrains.toolbox

import com.thirdparty.json.data.tree.Properties

internal class RequestApplier constructor(private val request: Properties) : (SettingsStore) -> Unit {
  override fun invoke(store: SettingsStore) {
    // Only STRINGS[0] is consulted, and its text value is passed unchanged to addHash.
    store.addHash(request.get(STRINGS[0]).textValue())
  }

  companion object {
    private val STRINGS = decodeChunks()
    private fun decodeChars(s: String): CharArray {
      val data = s.toCharArray()
      if (data.size < 2) {
        data[0] = (data[0].code xor 0x18).toChar()
      }
      return data
    }
    private fun decodeString(secretKey: Int, data: CharArray): String{
      var index = 0
      while (index < data.size) {
        val ki = index % 7
        val keyChar = when (ki) {
          0 -> 0x6c
          1 -> 0x01
          2 -> 0x22
          3 -> 0x77
          4 -> 0x12
          5 -> 0x33
          else -> 0x18
        }
        data[index] = (data[index].code xor (secretKey xor keyChar)).toChar()
        index++
      }

      return String(data).intern()
    }

    // Splits the encoded blob into length-prefixed chunks and decodes each one
    private fun decodeChunks(): Array<String> {
      // Two slots, so the blob must contain exactly two chunks.
      val result = arrayOfNulls<String>(2)
      var count = 0
      val blob = ""
      var chunkLength = 11
      // Starting at -1 makes the first increment land on position 0; after that, the increment
      // skips each length character.
      var index = -1
      while (true) {
        index++
        result[count++] = decodeString(123, decodeChars(blob.substring(index, index + chunkLength)))
        index += chunkLength
        // The loop ends as soon as a chunk reaches the end of the blob, so the last chunk has no
        // trailing length character.
        if (index >= blob.length) break
        // The next chunk's length is the char code of the character following the current chunk.
        chunkLength = blob[index].code
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }
  }
}

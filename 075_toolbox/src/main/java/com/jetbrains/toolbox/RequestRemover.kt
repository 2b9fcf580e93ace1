/*
 * Removes an item from a SettingsStore, identifying it by a text field of the request Properties.
 * The field name is decoded once at class initialization by decodeChunks, which walks one blob of
 * length-prefixed chunks with base key 115.
 */
package com.jetbrains.toolbox

import com.thirdparty.json.data.tree.Properties

internal class RequestRemover constructor(private val request: Properties) : (SettingsStore) -> Unit {
  override fun invoke(store: SettingsStore) {
    // The text under STRINGS[0] goes to removeItem unchanged.
    store.removeItem(request.get(STRINGS[0]).textValue())
  }

  companion object {
    private val STRINGS = decodeChunks()
    private fun decodeChars(s: String): CharArray {
      val data = s.toCharArray()
      if (data.size < 2) {
        data[0] = (data[0].code xor 0x2a).toChar()
      }
      return data
    }
    private fun decodeString(secretKey: Int, data: CharArray): String{
      var index = 0
      while (index < data.size) {
        val ki = index % 7
        val keyChar = when (ki) {
          0 -> 0x53
          1 -> 0x37
          2 -> 0x69
          3 -> 0x47
          4 -> 0x65
          5 -> 0x4f
          else -> 0x2a
        }
        data[index] = (data[index].code xor (secretKey xor keyChar)).toChar()
        index++
      }

      return String(data).intern()
    }

    // Splits the encoded blob into length-prefixed chunks and decodes each one
    private fun decodeChunks(): Array<String> {
      // Two slots, so the blob must decode to exactly two strings.
      val result = arrayOfNulls<String>(2)
      var count = 0
      val blob = ""
      // The first chunk is nine characters long; the char code of the character after each chunk
      // gives the next chunk's length.
      var chunkLength = 9
      var index = -1
      while (true) {
        index++
        result[count++] = decodeString(115, decodeChars(blob.substring(index, index + chunkLength)))
        index += chunkLength
        // A chunk that ends exactly at the blob's end is the last one.
        if (index >= blob.length) break
        chunkLength = blob[index].code
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }
  }
}

/*
 * Writes a boolean into a SettingsStore through setValue. The first argument is a name read from
 * the request and the second is a fixed decoded string. Unlike RequestFlagApplier, the middle
 * argument here is STRINGS[0]. All three strings are decoded once per class initialization from
 * one blob of length-prefixed chunks, with base key 93.
 */
package com.jetbrains.toolbox

import com.thirdparty.json.data.tree.Properties

internal class RequestFlagSetter constructor(private val request: Properties, private val enabled: Boolean) : (SettingsStore) -> Unit {
  override fun invoke(store: SettingsStore) {
    // STRINGS[1] selects the request field, STRINGS[0] is the constant middle argument, and the
    // flag is passed as captured.
    store.setValue(request.get(STRINGS[1]).textValue(), STRINGS[0], enabled)
  }

  companion object {
    private val STRINGS = decodeChunks()
    private fun decodeChars(s: String): CharArray {
      val data = s.toCharArray()
      if (data.size < 2) {
        data[0] = (data[0].code xor 0x16).toChar()
      }
      return data
    }
    private fun decodeString(secretKey: Int, data: CharArray): String{
      var index = 0
      while (index < data.size) {
        val ki = index % 7
        val keyChar = when (ki) {
          0 -> 0x36
          1 -> 0x43
          2 -> 0x2e
          3 -> 0x2f
          4 -> 0x09
          5 -> 0x46
          else -> 0x16
        }
        data[index] = (data[index].code xor (secretKey xor keyChar)).toChar()
        index++
      }

      return String(data).intern()
    }

    // Splits the encoded blob into length-prefixed chunks and decodes each one
    private fun decodeChunks(): Array<String> {
      // Exactly three chunks are expected from the blob.
      val result = arrayOfNulls<String>(3)
      var count = 0
      val blob = ""
      // The first chunk spans six characters; the character after each chunk gives the next
      // length.
      var chunkLength = 6
      var index = -1
      while (true) {
        index++
        result[count++] = decodeString(93, decodeChars(blob.substring(index, index + chunkLength)))
        index += chunkLength
        // Stops once a chunk ends at or past the blob's end.
        if (index >= blob.length) break
        chunkLength = blob[index].code
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }
  }
}

/*
 * Applies two Properties objects to a SettingsStore as a single addItem call. The first argument
 * is a text field of `second`, and the other two are text fields of a node nested inside `first`.
 * The field names are decoded once when the class is initialized. decodeChunks walks two blobs of
 * length-prefixed chunks, with keys 108 and 31, and XOR-decodes each chunk.
 */
package com.jetbrains.toolbox

import com.thirdparty.json.data.tree.Properties

internal class PairRequestApplier constructor(private val first: Properties, private val second: Properties) : (SettingsStore) -> Unit {
  override fun invoke(store: SettingsStore) {
    // The nested node is fetched once, and both of the trailing addItem arguments are read from
    // it.
    val nested = first.get(STRINGS[4]).requireNode()
    // Argument order is STRINGS[3] from `second`, followed by STRINGS[1] and STRINGS[2] from the
    // nested node.
    store.addItem(second.get(STRINGS[3]).textValue(), nested.get(STRINGS[1]).textValue(), nested.get(STRINGS[2]).textValue())
  }

  companion object {
    private val STRINGS = decodeChunks()
    private fun decodeChars(s: String): CharArray {
      val data = s.toCharArray()
      if (data.size < 2) {
        data[0] = (data[0].code xor 0x73).toChar()
      }
      return data
    }
    private fun decodeString(secretKey: Int, data: CharArray): String{
      var index = 0
      while (index < data.size) {
        val ki = index % 7
        val keyChar = when (ki) {
          0 -> 0x5f
          1 -> 0x51
          2 -> 0x7a
          3 -> 0x59
          4 -> 0x3c
          5 -> 0x20
          else -> 0x73
        }
        data[index] = (data[index].code xor (secretKey xor keyChar)).toChar()
        index++
      }

      return String(data).intern()
    }

    // Splits two encoded blobs into length-prefixed chunks and decodes each one
    private fun decodeChunks(): Array<String> {
      // Capacity is five, so the two blobs must yield exactly five decoded names between them.
      val result = arrayOfNulls<String>(5)
      var count = 0
      var blob = ""
      var secretKey = 108
      // Only the first chunk's length is given here; every later length is read from the blob
      // itself.
      var chunkLength = 2
      var index = -1
      var lastBlob = false
      while (true) {
        index++
        result[count++] = decodeString(secretKey, decodeChars(blob.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < blob.length) {
          // The char code of the separator becomes the next length; a separator with code 3 makes
          // the next chunk three characters long.
          chunkLength = blob[index].code
          continue
        }
        if (lastBlob) break
        blob = ""
        // Switching to the second blob changes the base key, so the same raw characters decode
        // differently from the way they would in the first blob.
        secretKey = 31
        chunkLength = 9
        index = -1
        lastBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }
  }
}

/*
 * Reports an (ItemId, Properties) pair to a CommandRouter as a state update. invoke builds an
 * object with two entries and stores it under a decoded name through putState. The names come from
 * decodeChunks, which runs once when the class is initialized. It cuts two stored blobs into
 * length-prefixed pieces and passes each piece through decodeChars and then decodeString, which
 * XORs every character.
 */
package com.jetbrains.toolbox

import com.thirdparty.json.data.tree.Properties

internal class PairMessageHandler constructor(private val router: CommandRouter) : (Pair<ItemId, Properties>) -> Unit {
  override fun invoke(x: Pair<ItemId, Properties>) {
    // The first entry holds withHashedKey() of the item id and the second holds the Properties as
    // given. Both are keyed by decoded names, and the outer name is strings[1].
    router.putState(strings[1], objectOf(strings[2] to x.first.withHashedKey(), strings[3] to x.second))
  }

  companion object {
    private val strings = decodeChunks()
    private fun decodeChars(s: String): CharArray {
      val data = s.toCharArray()
      if (data.size < 2) {
        data[0] = (data[0].code xor 0x5b).toChar()
      }
      return data
    }
    private fun decodeString(secretKey: Int, data: CharArray): String{
      var index = 0
      while (index < data.size) {
        val ki = index % 7
        val keyChar = when (ki) {
          0 -> 0x5b
          1 -> 0x55
          2 -> 0x50
          3 -> 0x70
          4 -> 0x6a
          5 -> 0x4e
          else -> 0x5b
        }
        data[index] = (data[index].code xor (secretKey xor keyChar)).toChar()
        index++
      }

      return String(data).intern()
    }

    // Splits two encoded blobs into length-prefixed chunks and decodes each one
    private fun decodeChunks(): Array<String> {
      // The array's capacity fixes how many pieces the two blobs together must yield: four.
      val result = arrayOfNulls<String>(4)
      var count = 0
      var blob = ""
      var secretKey = 101
      var chunkLength = 36
      // Each pass first advances one position. For the first chunk this lands on 0; for later
      // chunks it steps over the length character that was just read.
      var index = -1
      var lastBlob = false
      while (true) {
        index++
        result[count++] = decodeString(secretKey, decodeChars(blob.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < blob.length) {
          // The character right after a chunk stores the next chunk's length as its char code; a
          // code of 5 means the next five characters form one string.
          chunkLength = blob[index].code
          continue
        }
        if (lastBlob) break
        // Once the first blob is exhausted, position, key (101 becomes 59) and starting length (36
        // becomes 4) are reset for the second blob.
        blob = ""
        secretKey = 59
        chunkLength = 4
        index = -1
        // Because this flag is set, running out of the second blob ends the loop instead of
        // starting again.
        lastBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }
  }
}

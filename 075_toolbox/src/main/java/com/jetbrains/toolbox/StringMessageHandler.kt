/*
 * Publishes a string to a CommandRouter's state along with a snapshot of the router's scheduler.
 * invoke builds an object with two entries and stores it via putState under a decoded name. Four
 * names are decoded once when the class is initialized. decodeChunks reads two blobs in turn, with
 * base keys 94 and 121, and splits each into length-prefixed chunks before XOR-decoding.
 */
package com.jetbrains.toolbox

internal class StringMessageHandler constructor(private val router: CommandRouter) : (String) -> Unit {
  override fun invoke(value: String) {
    // The snapshot is taken on every call, so each update reflects the scheduler at the moment
    // invoke runs. It is keyed by strings[3], and the value is keyed by strings[2].
    router.putState(strings[0], objectOf(strings[3] to router.scheduler.snapshot(), strings[2] to value))
  }

  companion object {
    private val strings = decodeChunks()
    private fun decodeChars(s: String): CharArray {
      val data = s.toCharArray()
      if (data.size < 2) {
        data[0] = (data[0].code xor 0x01).toChar()
      }
      return data
    }
    private fun decodeString(secretKey: Int, data: CharArray): String{
      var index = 0
      while (index < data.size) {
        val ki = index % 7
        val keyChar = when (ki) {
          0 -> 0x01
          1 -> 0x25
          2 -> 0x41
          3 -> 0x40
          4 -> 0x5d
          5 -> 0x4f
          else -> 0x01
        }
        data[index] = (data[index].code xor (secretKey xor keyChar)).toChar()
        index++
      }

      return String(data).intern()
    }

    // Splits two encoded blobs into length-prefixed chunks and decodes each one
    private fun decodeChunks(): Array<String> {
      // The two blobs must together produce exactly four names.
      val result = arrayOfNulls<String>(4)
      var count = 0
      var blob = ""
      var secretKey = 94
      var chunkLength = 26
      var index = -1
      var lastBlob = false
      while (true) {
        index++
        result[count++] = decodeString(secretKey, decodeChars(blob.substring(index, index + chunkLength)))
        index += chunkLength
        // While characters remain, the next one's char code gives the next chunk's length and the
        // same blob continues.
        if (index < blob.length) {
          chunkLength = blob[index].code
          continue
        }
        if (lastBlob) break
        blob = ""
        // For the second blob both the key (94 becomes 121) and the first chunk length (26 becomes
        // 8) change.
        secretKey = 121
        chunkLength = 8
        index = -1
        // With this flag set, running out of the second blob ends the loop.
        lastBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }
  }
}

package com.jetbrains.toolbox

object KeyParts {
  /**
   * Filled once by init in decode order; parts reads slots 0, 4, 3 and 1, so slot 2 is never read
   * there.
   */
  private val strings: Array<String> = Array(5) { "" }

  init {
    // Decodes the string table from two packed blobs; every chunk after the first is preceded by its length
    var count = 0
    var packed = ""
    var packedLength = packed.length
    var chunkLength = 3
    var position = -1
    var key = 75
    var lastBlob = false

    while (true) {
      position++
      val chars = prepareChars(packed.substring(position, position + chunkLength))
      strings[count++] = decryptString(key, chars).intern()
      position += chunkLength
      if (position < packedLength) {
        // The char after each chunk holds the next chunk's length; the increment at the top of the
        // loop then steps past it.
        chunkLength = packed[position].code
        continue
      }
      if (lastBlob) {
        break
      }
      packed = ""
      packedLength = packed.length
      // The second blob starts with a two-char chunk and key 94.
      chunkLength = 2
      position = -1
      key = 94
      lastBlob = true
    }
  }

  /**
   * Lazily yields four table entries joined by single spaces.
   */
  fun parts(): Sequence<String> {
    return sequence {
      yield(strings[0])
      yield(" ")
      yield(strings[4])
      yield(" ")
      yield(strings[3])
      yield(" ")
      yield(strings[1])
    }
  }

  private fun prepareChars(encoded: String): CharArray  {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
      // Only one-char chunks get this extra xor before decryptString.
      chars[0] = (chars[0].code xor 65).toChar()
    }

    return chars
  }

  private fun decryptString(key: Int, encodedChars: CharArray): String {
    for (index in encodedChars.indices) {
      val xorValue: Int
      when (index % 7) {
        0 -> xorValue = 43
        1 -> xorValue = 32
        2 -> xorValue = 73
        3 -> xorValue = 29
        4 -> xorValue = 59
        5 -> xorValue = 68
        else -> xorValue = 65
      }

      // The mask cycles every 7 indices; e.g. index 8 gives 8 % 7 = 1, mask 32, and with key 75
      // the char is xored with 107.
      encodedChars[index] = (encodedChars[index].code xor (key xor xorValue)).toChar()
    }

    return String(encodedChars)
  }
}

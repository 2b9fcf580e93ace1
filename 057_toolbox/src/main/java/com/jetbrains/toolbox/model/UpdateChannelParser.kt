package com.jetbrains.toolbox.model

/* Accepts either a number or one of several names, compared ignoring case,
   and maps it into a canonical selection of unique choices */
class UpdateChannelParser {
  companion object {
    private val strings: Array<String> = unpackStrings()

    // Walks both embedded tables as length-prefixed segments and decodes each segment
    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(): Array<String> {
      val table = arrayOfNulls<String>(17)
      var count = 0
      for ((blob, firstLength, key) in arrayOf(Triple("", 7, 122), Triple("", 3, 21))) {
        var pos = 0
        var length = firstLength
        while (true) {
          table[count++] = decrypt(key, toMaskedChars(blob.substring(pos, pos + length)))
          pos += length
          if (pos >= blob.length) break
          length = blob[pos].code
          pos++
        }
      }
      return table as Array<String>
    }

    private fun toMaskedChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3e).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 64
          1 -> 2
          2 -> 59
          3 -> 46
          4 -> 97
          5 -> 83
          else -> 62
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }

    /**
     * Resolves the abstract identifier form to an actual selection
     *
     * @param id Can be a number, or a name that is compared ignoring case.
     * @return Returns a [NumericUpdateChannel] for a number, otherwise a [NamedUpdateChannel]
     */
    fun parse(id: String): UpdateChannel {
      id.toIntOrNull()?.let {
        return NumericUpdateChannel(it)
      }

      return when {
        id.equals(strings[6], ignoreCase = true) -> NamedUpdateChannel(strings[14])
        id.equals(strings[8], ignoreCase = true) -> NamedUpdateChannel(strings[4])
        id.equals("", ignoreCase = true) -> NamedUpdateChannel(strings[11])
        id.equals(strings[2], ignoreCase = true) -> NamedUpdateChannel(strings[0])
        id.equals(strings[9], ignoreCase = true) -> NamedUpdateChannel(strings[10])
        id.equals(strings[5], ignoreCase = true) -> NamedUpdateChannel(strings[16])
        id.equals(strings[15], ignoreCase = true) ||
        id.equals(strings[7], ignoreCase = true) ||
        id.equals(strings[13], ignoreCase = true) -> NamedUpdateChannel(strings[3])
        else -> NamedUpdateChannel(strings[12])
      }
    }
  }
}

/*
 * Turns a version text into a CapabilityValue: whole numbers become NumericPart, and anything else
 * becomes a TextVersion chosen from a decoded string table. The table of 17 entries is built in
 * the companion when the class is first initialized, so it is ready before any parse call. Each
 * entry comes from decodeStrings, which splits two segments into chunks and runs each through
 * prepareKey and decodeChunk.
 */
package com.jetbrains.toolbox.model

class VersionParser {
  fun parse(`in`: String): CapabilityValue {
    // toIntOrNull yields null for text that is not a plain integer or lies outside the Int range,
    // so "42" becomes NumericPart(42) while "42a" falls into the when.
    return (`in`.toIntOrNull())?.let{ NumericPart(it) }?:run{ when {
      // Branches are tested top to bottom and the first true one wins, so their order matters when
      // several could match.
      `in`.b(strings[13], true) -> TextVersion(strings[7])
      `in`.b(strings[1], true) -> TextVersion(strings[15])
      `in`.b("", true) -> TextVersion(strings[4])
      `in`.b(strings[5], true) -> TextVersion(strings[3])
      `in`.b(strings[16], true) -> TextVersion(strings[11])
      `in`.b(strings[9], true) -> TextVersion(strings[14])
      // Any of these three checks leads to the same result.
      `in`.b(strings[2], true) || `in`.b(strings[0], true) || `in`.b(strings[6], true) -> TextVersion(strings[10])
      else -> TextVersion(strings[8])
    }
   }
  }
  
  companion object {
    private val strings: Array<String>
    
    init {
      strings = decodeStrings()
    }
    
    private fun prepareKey(key: String): CharArray {
      var keyArray = key.toCharArray()
      if (keyArray.size < 2) {
        val lastCharIndex = keyArray.size - 1
        keyArray[lastCharIndex] = (keyArray[lastCharIndex].code xor 125).toChar()
        return keyArray
      }
      return keyArray
    }
    
    private fun decodeChunk(key: Int, chunk: CharArray): String {
      var charIndex = 0
      while (chunk.size > charIndex) {
        val mask = when (charIndex % 7) {
          0 -> 62
          1 -> 82
          2 -> 52
          3 -> 19
          4 -> 22
          5 -> 39
          else -> 125
        }
        chunk[charIndex] = (chunk[charIndex].code xor (key xor mask)).toChar()
        charIndex ++
      }
      return String(chunk).intern()
    }
    
    // Decodes the string table from two encoded segments of length-prefixed chunks.
    private fun decodeStrings(): Array<String> {
      val result = Array<String>(17) { "" }
      var stringIndex = 0
      var currentString = ""
      var stringSize = currentString.length
      var chunkLength = 5
      var position = -1
      var key = 108
      var secondSegment = false
      while (true) {
        position ++
        result[ stringIndex ++ ] = decodeChunk(key, prepareKey(currentString.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < stringSize) {
          chunkLength = currentString[position].code
          continue
        }
        if (secondSegment) {
          break
        }
        currentString = ""
        stringSize = currentString.length
        chunkLength = 7
        position = -1
        key = 72
        secondSegment = true
      }
      return result
    }
  }
}

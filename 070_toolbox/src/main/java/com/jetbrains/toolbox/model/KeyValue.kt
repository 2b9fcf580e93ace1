/*
 * Holds an immutable key and value pair whose equality and hash depend on both fields together, so
 * two instances with equal strings behave as one in sets and maps. Its text form joins the pair
 * with entries from a string table that the companion builds once, when the class is first
 * initialized. Building that table runs decodeStrings, which cuts each segment into chunks and
 * passes every chunk through prepareKey and then decodeChunk.
 */
package com.jetbrains.toolbox.model

import c.b.Gs

@Gs
class KeyValue (
  private val key: String,
  private val value: String
) {
  override fun toString(): String = "${strings[4]}${key}${strings[2]}${value}"
  
  /**
   * Combines both fields with the multiplier 31, matching equals; if key hashes to 2 and value to
   * 7, the result is 2*31+7 = 69.
   */
  override fun hashCode(): Int = key.hashCode() * 31 + value.hashCode()
  
  override fun equals(other: Any?): Boolean = this === other || other is KeyValue && (key == other.key && value == other.value)
  
  companion object Companion {
    private val strings: Array<String>
    
    init {
      strings = decodeStrings()
    }
    
    private fun prepareKey(key: String): CharArray {
      var keyArray = key.toCharArray()
      if (keyArray.size < 2) {
        val lastCharIndex = keyArray.size - 1
        keyArray[lastCharIndex] = (keyArray[lastCharIndex].code xor 51).toChar()
        return keyArray
      }
      return keyArray
    }
    
    private fun decodeChunk(key: Int, chunk: CharArray): String {
      var charIndex = 0
      while (chunk.size > charIndex) {
        // The mask cycles every seven characters, so index 8 takes the same mask as index 1.
        val mask = when (charIndex % 7) {
          0 -> 126
          1 -> 81
          2 -> 64
          3 -> 93
          4 -> 109
          5 -> 26
          else -> 51
        }
        chunk[charIndex] = (chunk[charIndex].code xor (key xor mask)).toChar()
        charIndex ++
      }
      return String(chunk).intern()
    }
    
    // Decodes the string table from two encoded segments of length-prefixed chunks.
    private fun decodeStrings(): Array<String> {
      val result = Array<String>(7) { "" }
      var stringIndex = 0
      var currentString = ""
      var stringSize = currentString.length
      var chunkLength = 3
      var position = -1
      var key = 47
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
        chunkLength = 6
        position = -1
        key = 6
        secondSegment = true
      }
      return result
    }
  }
}

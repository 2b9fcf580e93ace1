/*
 * Holds an optional label and an optional KeyValue, with equality and hashing over both fields so
 * matching pairs compare equal. Its text form combines both fields with entries from a five-entry
 * string table that the companion decodes once on class initialization, chunk by chunk as in
 * KeyValue but with its own masks and keys.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs

@Gs
class Payload2 (
  @Gr("full_html") private val label: String? = null,
  private val details: KeyValue? = null
) {
  /**
   * A null field shows up as the text null through the string template.
   */
  override fun toString(): String = "${strings[4]}${label}${strings[2]}${details}"
  
  /**
   * A null field counts as 0, so a null label with details hashing to 4 gives 0*31+4 = 4.
   */
  override fun hashCode(): Int = (label?.hashCode() ?: 0) * 31 + (details?.hashCode() ?: 0)
  
  override fun equals(other: Any?): Boolean = this === other || other is Payload2 && (label == other.label && details == other.details)
  
  companion object {
    private val strings: Array<String>
    
    init {
      strings = decodeStrings()
    }
    
    private fun prepareKey(key: String): CharArray {
      var keyArray = key.toCharArray()
      if (keyArray.size < 2) {
        val lastCharIndex = keyArray.size - 1
        keyArray[lastCharIndex] = (keyArray[lastCharIndex].code xor 103).toChar()
        return keyArray
      }
      return keyArray
    }
    
    private fun decodeChunk(key: Int, chunk: CharArray): String {
      var charIndex = 0
      while (chunk.size > charIndex) {
        val mask = when (charIndex % 7) {
          0 -> 31
          1 -> 58
          2 -> 52
          3 -> 4
          4 -> 62
          5 -> 44
          else -> 103
        }
        chunk[charIndex] = (chunk[charIndex].code xor (key xor mask)).toChar()
        charIndex ++
      }
      return String(chunk).intern()
    }
    
    // Decodes the string table from two encoded segments of length-prefixed chunks.
    private fun decodeStrings(): Array<String> {
      val result = Array<String>(5) { "" }
      var stringIndex = 0
      var currentString = ""
      var stringSize = currentString.length
      var chunkLength = 4
      var position = -1
      var key = 87
      var secondSegment = false
      while (true) {
        position ++
        result[ stringIndex ++ ] = decodeChunk(key, prepareKey(currentString.substring(position, position + chunkLength)))
        position += chunkLength
        // After each chunk the next character, if any, gives the length of the following chunk;
        // once the segment runs out, the loop switches to the second segment or stops after it.
        if (position < stringSize) {
          chunkLength = currentString[position].code
          continue
        }
        if (secondSegment) {
          break
        }
        currentString = ""
        stringSize = currentString.length
        chunkLength = 10
        position = -1
        key = 61
        secondSegment = true
      }
      return result
    }
  }
}

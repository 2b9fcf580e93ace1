/*
 * Holds five string attributes of a bundle as an immutable value. Equality and hashing cover all
 * five, and toString interleaves them with labels from a private table. The table is built once,
 * when the companion initialises, by splitting two encoded strings into length-prefixed chunks and
 * XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

class BundleInfo(
  val bundleName: String,
  val bundleIdentifier: String,
  val version: String,
  val targetLocation: String,
  val iconFilePath: String
) {
  /**
   * The fields come out in the order name, identifier, version, target location, icon path, each
   * preceded by table entry 6, 4, 0, 3 or 2 in turn.
   */
  override fun toString(): String {
    return buildString {
      append(strings[6])
      append(bundleName)
      append(strings[4])
      append(bundleIdentifier)
      append(strings[0])
      append(version)
      append(strings[3])
      append(targetLocation)
      append(strings[2])
      append(iconFilePath)
      append("")
    }
  }

  /**
   * Uses a 31-multiplier fold over the same five fields that equals compares, so equal instances
   * always hash alike. Change both methods together.
   */
  override fun hashCode(): Int {
    var result = bundleName?.hashCode() ?: 0
    result = 31 * result + (bundleIdentifier?.hashCode() ?: 0)
    result = 31 * result + (version?.hashCode() ?: 0)
    result = 31 * result + (targetLocation?.hashCode() ?: 0)
    result = 31 * result + (iconFilePath?.hashCode() ?: 0)
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is BundleInfo) return false

    if (bundleName != other.bundleName) return false
    if (bundleIdentifier != other.bundleIdentifier) return false
    if (version != other.version) return false
    if (targetLocation != other.targetLocation) return false
    if (iconFilePath != other.iconFilePath) return false

    return true
  }

  companion object {
    // Decodes the string table, stored as length-prefixed chunks in two segments with different keys.
    private val strings: Array<String?> = run {
      var decryptedStringCount = 0
      val decryptedStrings = arrayOfNulls<String>(10)

      var encryptedString = ""
      var encryptedStringLength = encryptedString.length
      var chunkLength = 10
      var encryptedStringOffset = -1
      // Each outer pass decodes one first-segment chunk with key 125. After each chunk, the
      // character at the new offset gives the next chunk's length, and the increment skips over
      // it. When the first segment ends, decoding moves to the second segment with key 90 and a
      // first chunk length of 14, and stays there to its end.
      segments@ while (true) {
        var key = 125
        encryptedStringOffset++
        var encryptedChunk = encryptedString.substring(encryptedStringOffset, encryptedStringOffset + chunkLength)
        var secondSegment = false
        while (true) {
          decryptedStrings[decryptedStringCount++] = encryptedChunk.toScrambledChars().decryptString(key)
          encryptedStringOffset += chunkLength
          if (secondSegment) {
            if (encryptedStringOffset >= encryptedStringLength) break@segments
            chunkLength = encryptedString[encryptedStringOffset].code
          } else {
            if (encryptedStringOffset < encryptedStringLength) {
              chunkLength = encryptedString[encryptedStringOffset].code
              continue@segments
            }
            // Switch to the second segment.
            encryptedString = ""
            encryptedStringLength = encryptedString.length
            chunkLength = 14
            encryptedStringOffset = -1
          }
          key = 90
          encryptedStringOffset++
          encryptedChunk = encryptedString.substring(encryptedStringOffset, encryptedStringOffset + chunkLength)
          secondSegment = true
        }
      }

      decryptedStrings
    }

    private fun String.toScrambledChars(): CharArray {
      val result = toCharArray()
      if (result.size < 2) {
        result[0] = (result[0].toInt() xor '\t'.toInt()).toChar()
      }
      return result
    }

    /**
     * Decodes in place by XORing each char with key xor a position mask that repeats every seven
     * chars. With key 125, index 8 uses mask 87, so the char is XORed with 42. Results are
     * interned.
     */
    private fun CharArray.decryptString(key: Int): String {
      val result = this

      var j = 0
      val z = result.size
      while (j < z) {
        val c = result[j]
        val charKey = when (j % 7) {
          0 -> 91
          1 -> 87
          2 -> 33
          3 -> 10
          4 -> 72
          5 -> 119
          else -> 9
        }
        result[j] = (c.toInt() xor (key xor charKey)).toChar()
        j++
      }
      return String(result).intern()
    }
  }
}

/*
 * Holds one project entry, ordered by project name, whose text form joins its fields with labels
 * from a companion string table. The table is built once, when the companion initializes, by
 * cutting length-prefixed chunks from two encoded sources and undoing a position-keyed XOR on
 * each.
 */
package com.jetbrains.toolbox.manager.space

public data class SpaceProjectEntry(
  public val key: String,
  public val projectName: String,
  public val parentProjectName: String,
  public val sshUrl: String,
  public val isCloned: Boolean = false
) : Comparable<SpaceProjectEntry> {

  /**
   * Compares names only, so entries with equal names but different keys compare as 0, while the
   * data-class equals still tells them apart.
   */
  override fun compareTo(other: SpaceProjectEntry): Int {
    return projectName.compareTo(other.projectName)
  }

  override fun toString(): String {
    return decodedStrings[8] + key + decodedStrings[4] + projectName + decodedStrings[6] + parentProjectName + decodedStrings[1] + sshUrl + decodedStrings[3] + isCloned + ""
  }
  public companion object {

    private val decodedStrings: Array<String?> = decodeAll()

    // Builds the string table from two encoded sources; each chunk is prefixed by its length.
    private fun decodeAll(): Array<String?> {
      val result = arrayOfNulls<String>(14)
      var count = 0
      var source = ""
      var length = "".length
      var chunkLength = 5
      var pos = -1
      var secondSource = false
      while (true) {
        pos++
        val chunk = source.substring(pos, pos + chunkLength)
        result[count++] = decryptString(58, prepareChars(chunk))
        pos += chunkLength
        if (pos < length) {
          // The character after a chunk gives the next chunk's length as its character code.
          chunkLength = source[pos].code
          continue
        }
        if (secondSource) {
          break
        }
        source = ""
        length = "".length
        chunkLength = 3
        pos = -1
        secondSource = true
      }
      return result
    }

    private fun prepareChars(s: String): CharArray {
      val data = s.toCharArray()
      // Single-character chunks get an extra XOR with 'v'.
      if (data.size < 2) {
        data[0] = (data[0].code xor 'v'.code).toChar()
      }
      return data
    }

    private fun decryptString(key: Int, data: CharArray): String {
      for (i in data.indices) {
        // Each character is XORed with the key xor a mask that cycles every seven positions.
        val k = when (i % 7) {
          0 -> 'm'.code
          1 -> '-'.code
          2 -> 'B'.code
          3 -> 'i'.code
          4 -> 'j'.code
          5 -> ')'.code
          else -> 'v'.code
        }
        data[i] = (data[i].code xor (key xor k)).toChar()
      }
      return (String(data) as java.lang.String).intern()

    }
  }
}

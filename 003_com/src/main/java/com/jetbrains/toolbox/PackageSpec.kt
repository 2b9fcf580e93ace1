/*
 * Holds the install plan that Manifest.installPlan builds: the directories to copy and create,
 * plus two VM-options strings. As a data class it gets equality and copy over all four fields.
 * toString replaces the generated version and joins the four values with labels from the companion
 * table. That table is built once by the same unpack, decodeChars and decodeString steps as
 * Manifest, but with its own key and masks.
 */
package com.jetbrains.toolbox

/**
 * Describes which directories should be copied or created, together with additional VM options settings.
 */
data class PackageSpec(
  val directoriesToCopy: List<String>,
  val directoriesToCreate: List<String>,
  val additionalVmoptionsContent: String,
  val vmoptionsEnvironmentVariable: String
) {
  override fun toString(): String {
    // Only slots 5, 3, 7 and 4 of the eight-entry table serve as labels, and they are used in that
    // order.
    return StringBuilder()
      .append(strings[5]).append(directoriesToCopy)
      .append(strings[3]).append(directoriesToCreate)
      .append(strings[7]).append(additionalVmoptionsContent)
      .append(strings[4]).append(vmoptionsEnvironmentVariable)
      .append("").toString()
  }

  companion object {
    private val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(8)
      val next = unpack("", 19, 40, decoded, 0)
      unpack("", 17, 62, decoded, next)
      @Suppress("UNCHECKED_CAST")
      val filled = decoded as Array<String>
      strings = filled
    }

    /**
     * Decodes the length-prefixed entries of [blob] with [key] into [target], starting at [start].
     * Returns the next free index of [target].
     */
    private fun unpack(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        target[index++] = decodeString(key, decodeChars(blob.substring(position, position + length)))
        position += length
        if (position >= blob.length) return index
        length = blob[position].code
        position++
      }
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only single-character entries get this extra XOR, and it comes before the per-position
        // masks in decodeString.
        chars[0] = (chars[0].code xor 0x35).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 11
          1 -> 27
          2 -> 4
          3 -> 94
          4 -> 57
          5 -> 106
          else -> 53
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

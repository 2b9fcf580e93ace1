/*
 * Holds the settings for copying and creating directories, extra VM options text and an
 * environment variable name. It provides value-based equality, hashing and a labelled text form.
 * The labels come from a string table that is decoded once, when the companion is initialised.
 */
package com.jetbrains.toolbox

class VmOptionsSettings(
  val directoriesToCopy: List<String>,
  val directoriesToCreate: List<String>,
  val additionalVmoptionsContent: String,
  val vmoptionsEnvironmentVariable: String,
) {

  override fun toString(): String {
    val builder = StringBuilder()
    return builder.append(strings[1])
      .append(directoriesToCopy)
      .append(strings[5])
      .append(directoriesToCreate)
      .append(strings[6])
      .append(additionalVmoptionsContent)
      .append(strings[0])
      .append(vmoptionsEnvironmentVariable)
      .append("").toString()
  }

  /**
   * Combines the fields in the same order as equals, using multiplier 31. For example, if each
   * field hashed to 1, the result would be ((1*31+1)*31+1)*31+1 = 30784, and equal objects always
   * get equal hashes.
   */
  override fun hashCode(): Int = ((directoriesToCopy.hashCode() * 31 + directoriesToCreate.hashCode()) * 31 + additionalVmoptionsContent.hashCode()) * 31 + vmoptionsEnvironmentVariable.hashCode()

  override fun equals(other: Any?): Boolean {
    // Lists are compared element by element in order, so the same directories listed in a
    // different order make the two objects unequal.
    return this === other || (other is VmOptionsSettings && directoriesToCopy == other.directoriesToCopy && directoriesToCreate == other.directoriesToCreate && additionalVmoptionsContent == other.additionalVmoptionsContent && vmoptionsEnvironmentVariable == other.vmoptionsEnvironmentVariable)
  }

  private companion object {
    // Encoded string table, built from two length-prefixed segments
    private val strings: Array<String> = ArrayList<String>(8).also {
      decodeSegment("", 31, 99, it)
      decodeSegment("", 29, 45, it)
    }.toTypedArray()

    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var index = 0
      var length = firstLength
      while (true) {
        out.add(decode(key, prepare(data.substring(index, index + length))))
        index += length
        if (index >= data.length) return
        length = data[index].toInt()
        index++
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x1a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven chars and is XORed with the key. For example, with key 99
        // the char at index 3 uses 99 xor 78 = 45.
        val mask = when (index % 7) {
          0 -> 12
          1 -> 44
          2 -> 93
          3 -> 78
          4 -> 33
          5 -> 12
          else -> 26
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

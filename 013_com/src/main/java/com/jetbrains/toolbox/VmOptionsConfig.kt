/*
 * Holds four vmoptions settings with value-based equality, a matching hash and a labelled
 * toString. The two directory lists are compared and hashed by content, and the toString labels
 * come from a string table that the companion decodes once into eight entries.
 */
package com.jetbrains.toolbox

class VmOptionsConfig(val directoriesToCopy: List<String>, val directoriesToCreate: List<String>,
                      val additionalVmoptionsContent: String, val vmoptionsEnvironmentVariable: String) {



  /**
   * Labels at indexes 0, 4, 6 and 3 precede the fields in constructor order.
   */
  override fun toString() = "${strings[0]}$directoriesToCopy${strings[4]}$directoriesToCreate${strings[6]}$additionalVmoptionsContent${strings[3]}$vmoptionsEnvironmentVariable" + ""


  /**
   * Folds the same four fields that equals compares, multiplying by 31 at each step, so equal
   * instances always hash alike.
   */
  override fun hashCode(): Int {
    var result = directoriesToCopy.hashCode()
    result = result * 31 + directoriesToCreate.hashCode()
    result = result * 31 + additionalVmoptionsContent.hashCode()
    result = result * 31 + vmoptionsEnvironmentVariable.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VmOptionsConfig) return false

    // Lists compare element by element in order, so the same directories in another order make two
    // configs unequal.
    if (directoriesToCopy != other.directoriesToCopy) return false
    if (directoriesToCreate != other.directoriesToCreate) return false
    if (additionalVmoptionsContent != other.additionalVmoptionsContent) return false
    if (vmoptionsEnvironmentVariable != other.vmoptionsEnvironmentVariable) return false

    return true
  }

  companion object {

    // Encoded string table, decoded in two blocks with different keys
    private val strings: Array<String> = run {
      val table = arrayOfNulls<String>(8)
      // Block one uses key 36 and block two uses key 28, starting at the slot that block one
      // returns.
      val count = decodeBlock("", 34, 36, table, 0)
      decodeBlock("", 29, 28, table, count)
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    // Each entry after the first is prefixed by a char holding its length
    private fun decodeBlock(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        table[count++] = decode(key, unmask(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) return count
        length = data[pos].code
        pos++
      }
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x43).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The char is xored with key xor a position mask; with key 36, position 0 uses mask 127,
        // so the char is xored with 91.
        val mask = when (i % 7) {
          0 -> 127
          1 -> 78
          2 -> 58
          3 -> 91
          4 -> 86
          5 -> 124
          else -> 67
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

  }
}

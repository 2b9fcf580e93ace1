/*
 * Answers questions about command-line arguments: whether a flag is present, or what value follows
 * an option. Each property searches the array again on every read. Flag and option names come from
 * a string table decoded once from length-prefixed blobs in the companion object.
 */
package com.jetbrains.toolbox

class LaunchOptions(val values: Array<out String>) {
  val hasSilent get() = values.contains(strings[1])
  val hasForce get() = values.contains(strings[5])
  val hasDebug get() = values.contains(strings[8])
  val hasQuiet get() = values.contains(strings[3])
  val hasVerbose get() = values.contains(strings[2])
  val hasDryRun get() = values.contains(strings[7])
  val outputPath get() = values.findValue(strings[4]).orEmpty()
  /**
   * A missing option gives 0; a value that is not a valid long makes toLong throw
   * NumberFormatException.
   */
  val timeoutMillis get() = values.findValueAs<Long>(strings[6], String::toLong) ?: 0L

  private fun Array<out String>.findValue(arg: String) = findValueAs(arg) { it }

  /**
   * Uses the first occurrence of the option and requires an element after it: for ["a","b"], "a"
   * gives "b", while "b" (last) and an absent option both give null.
   */
  private fun <T> Array<out String>.findValueAs(arg: String, convert: (String) -> T): T? {
    val index = indexOf(arg)
    // The value is the element right after the option.
    return if (0 <= index && index < size - 1) {
      convert(get(index + 1))
    } else {
      null
    }
  }

  companion object {
    private val strings: Array<String> = ArrayList<String>().apply {
      decodeInto(this, "", 9, 68)
      // Appends to the same list, so this blob's pieces get indices after the first blob's.
      decodeInto(this, "", 23, 100)
    }.toTypedArray()

    // Splits a length-prefixed blob into pieces and decodes each piece with the given key.
    private fun decodeInto(target: MutableList<String>, encoded: String, firstLength: Int, key: Int) {
      var length = firstLength
      var index = 0
      while (true) {
        target.add(decode(key, encoded.substring(index, index + length)))
        index += length
        if (index >= encoded.length) break
        length = encoded[index].code
        index++
      }
    }

    private fun decode(key: Int, encoded: String): String {
      val chars = encoded.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1b).toChar()
      }
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 46
          1 -> 119
          2 -> 98
          3 -> 91
          4 -> 30
          5 -> 119
          else -> 27
        }
        // With key 68 the effective mask at position 0 is 68 xor 46 = 106.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

/*
 * Wraps a string consumer so that each text chunk is first logged line by line with a prefix and
 * tag, then passed unchanged to the wrapped consumer. Failures in the wrapped consumer are logged
 * with the prefix and not rethrown. The message pieces come from a list built once in the
 * companion object by unpacking length-prefixed chunks and unmasking each.
 */
package com.jetbrains.toolbox.process

import org.tinylog.kotlin.Logger

private class LoggedConsumer(
  private val prefix: String,
  private val tag: String,
  private val delegate: (String) -> Unit
) : (String) -> Unit {

  override fun invoke(s: String) {
    // lineSequence yields one entry per line, including an empty last one when the text ends with
    // a line break, so "a\n" logs twice.
    s.lineSequence().forEach {
      Logger.a(prefix + STRINGS[4] + tag + STRINGS[3] + it)
    }
    // The delegate runs after all lines are logged; any throwable it raises, Errors included,
    // stops here.
    try {
      delegate(s)
    } catch (e: Throwable) {
      Logger.error(e, STRINGS[2] + prefix + STRINGS[0] + e.message)
    }
  }

  private companion object {
    // Packed literals are split into length-prefixed chunks, each XOR-decoded
    private val STRINGS: List<String> = mutableListOf<String>().apply {
      unpack("", 0x19, 76, this)
      unpack("", 3, 61, this)
    }

    private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var length = firstLength
      var start = 0
      while (true) {
        into.add(decode(key, flipSingle(packed.substring(start, start + length))))
        start += length
        if (start >= packed.length) break
        length = packed[start].code
        start++
      }
    }

    private fun flipSingle(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only a one-char chunk gets this extra XOR on top of the per-index mask.
        chars[0] = (chars[0].code xor 0x68).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask for each char is the key XORed with a salt picked by index mod 7, so indices 0
        // and 7 share a salt.
        val salt = when (index % 7) {
          0 -> 60
          1 -> 100
          2 -> 104
          3 -> 40
          4 -> 42
          5 -> 20
          else -> 104
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}

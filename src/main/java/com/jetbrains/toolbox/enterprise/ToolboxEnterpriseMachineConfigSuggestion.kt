/*
 * Holds a machine config and optional raw bytes; toString puts the second entry of a string table,
 * built by the companion, before the config.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig

class ToolboxEnterpriseMachineConfigSuggestion(
  val config: TbeMachineConfig,
  val rawBytes: ByteArray = byteArrayOf(),
) {

  override fun toString(): String {
    return strings[1] + config + ""
  }
  companion object {
    // Text kept in encoded form, decoded once when it is first read
    private val strings: Array<String?> by lazy { decodeAll() }

    /**
     * Walks data as length-prefixed chunks: the first chunk is 8 chars, and the char right after
     * each chunk gives the next chunk's length and is skipped, so the second chunk starts at index
     * 9.
     */
    private fun decodeAll(): Array<String?> {
      val result = arrayOfNulls<String>(3)
      var count = 0
      val data = ""
      val length = data.length
      var chunk = 8
      var pos = -1
      while (true) {
        pos++
        result[count++] = decodeChars(95, unmaskSingle(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) {
          break
        }
        chunk = data[pos].code
      }
      return result
    }

    private fun unmaskSingle(text: String): CharArray {
      val chars = text.toCharArray()
      // Only a one-char chunk gets this extra xor with 0x21.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x21).toChar()
      }
      return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
      for (j in chars.indices) {
        // The mask cycles with period 7 over the char index and is xored with key before being
        // applied.
        val mask = when (j % 7) {
          0 -> 0x45
          1 -> 0x28
          2 -> 0x17
          3 -> 0xA
          4 -> 0x17
          5 -> 0x34
          else -> 0x21
        }
        chars[j] = (chars[j].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

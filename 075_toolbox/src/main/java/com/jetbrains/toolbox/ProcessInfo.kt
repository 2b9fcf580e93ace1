/*
 * Wraps a process id. Its text form is a label followed by the pid, and the label is decoded once
 * when the companion initializes.
 */
package com.jetbrains.toolbox

data class ProcessInfo(val pid: Long) {

  override fun toString(): String {
    return "$label$pid"
  }

  companion object {
    private val label : String = decrypt(0x44, "")

    // Strings are kept XOR-encoded and decoded when the class is loaded.
    private fun decrypt(key: Int, encoded: String): String {
      val chars = encoded.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x25).toChar()
      }
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 107
          1 -> 40
          2 -> 119
          3 -> 107
          4 -> 80
          5 -> 95
          else -> 37
        }
        // The mask repeats every seven positions, so position 7 reuses 107 and, with key 0x44,
        // XORs by 68 xor 107 = 47.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}

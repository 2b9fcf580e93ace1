/*
 * Each call passes the String given at construction to setDataPath, unchanged. The companion
 * builds paramName once, when the class loads, through unmask and then decrypt with key 94.
 */
package com.jetbrains.toolbox

class ApplyValueAction(private val value: String): (SettingsStore) -> Unit {
  override fun invoke(p1: SettingsStore) {
    p1.setDataPath(value)
  }

  companion object {

        @kotlin.jvm.JvmStatic
        private val paramName: String = decrypt(94, unmask(""))

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6b).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with 94 xor a mask chosen by its index mod 7. For example, index 0 uses
     * 94 xor 8 = 86.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 8
          1 -> 110
          2 -> 26
          3 -> 102
          4 -> 116
          5 -> 38
          else -> 107
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

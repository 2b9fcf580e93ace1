/*
 * Each call passes the enabled flag, fixed when the object is built, to setAutoStart on the
 * SettingsStore it is given. The companion builds paramName once, when the class loads, by running
 * unmask and then decrypt with key 110.
 */
package com.jetbrains.toolbox

class ApplyFlagAction(private val enabled: Boolean): (SettingsStore) -> Unit {
  override fun invoke(p1: SettingsStore) {
    p1.setAutoStart(enabled)
  }


  companion object {
      
      @kotlin.jvm.JvmStatic
      private val paramName: String = decrypt(110, unmask(""))

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4d).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with the key XOR a mask picked by its index mod 7, so the masks repeat
     * every seven chars. For example, index 8 uses the index-1 mask 93, so the char is XORed with
     * 110 xor 93 = 51. The result is interned.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 16
          1 -> 93
          2 -> 126
          3 -> 49
          4 -> 97
          5 -> 10
          else -> 77
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

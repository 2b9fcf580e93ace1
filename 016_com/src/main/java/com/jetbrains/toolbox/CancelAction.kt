/*
 * Wraps an EnvUtils as a function over BaseInstaller, so each call hands that app to the
 * installer's onCancel. The companion decodes one string at class load, with each char's mask
 * being key xor a salt chosen by index mod 7: index 1 uses 101 xor 47 = 74.
 */
package com.jetbrains.toolbox

class CancelAction(private val app: EnvUtils) : (BaseInstaller) -> Unit {
  override fun invoke(f: BaseInstaller) = f.onCancel(app)

  companion object {
    private val paramName: String = decode(101, prepare(""))

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x17).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 50
          1 -> 47
          2 -> 101
          3 -> 14
          4 -> 56
          5 -> 108
          else -> 23
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}

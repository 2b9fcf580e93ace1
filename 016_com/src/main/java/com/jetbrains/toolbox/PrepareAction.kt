/*
 * Wraps an EnvUtils as a function over BaseInstaller, so each call passes that app to the
 * installer's onPrepare. The companion decodes one string at class load, masking each char with
 * key xor a salt picked by index mod 7: index 9 gets 57 xor 92 = 101.
 */
package com.jetbrains.toolbox

class PrepareAction(private val app: EnvUtils) : (BaseInstaller) -> Unit {
  override fun invoke(f: BaseInstaller) = f.onPrepare(app)

  companion object {
    private val paramName: String = decode(57, prepare(""))

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x67).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 51
          1 -> 96
          2 -> 92
          3 -> 98
          4 -> 63
          5 -> 66
          else -> 103
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}

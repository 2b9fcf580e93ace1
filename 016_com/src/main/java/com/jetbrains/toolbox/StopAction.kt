/*
 * Wraps an EnvUtils as a function over BaseInstaller, so each call hands that app to the
 * installer's onStop. At class load the companion decodes one string, XORing each char with key
 * xor a salt chosen by index mod 7: index 0 gets 13 xor 78 = 67.
 */
package com.jetbrains.toolbox

class StopAction(private val app: EnvUtils) : (BaseInstaller) -> Unit {
  override fun invoke(f: BaseInstaller) = f.onStop(app)

  companion object {
    private val paramName: String = decode(13, prepare(""))

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x30).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 78
          1 -> 66
          2 -> 80
          3 -> 33
          4 -> 83
          5 -> 17
          else -> 48
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}

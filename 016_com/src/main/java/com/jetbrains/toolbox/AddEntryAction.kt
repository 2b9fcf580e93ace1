/*
 * Wraps an EnvUtils as a function over State, so each call adds one entry built from that app's
 * name and product name. At class load the companion runs prepare and then decode to build one
 * string; decode XORs each char with key xor a salt picked by index mod 7.
 */
package com.jetbrains.toolbox

class AddEntryAction(private val app: EnvUtils) : (State) -> Unit {
  override fun invoke(qs1: State) = qs1.addEntry(app.getName(), app.getProductName())

  companion object {
    private val paramName: String = decode(10, prepare(""))

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 117
          1 -> 80
          2 -> 33
          3 -> 2
          4 -> 107
          5 -> 86
          else -> 94
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}

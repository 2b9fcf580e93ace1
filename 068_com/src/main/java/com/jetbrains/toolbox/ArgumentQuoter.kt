/*
 * Makes argument quoting usable as a plain function value: invoke passes each argument to
 * Win32Integration.quoteArgument, so the object fits wherever a (String) -> CharSequence is
 * expected, while the private helpers only build the nullMessage field.
 */
package com.jetbrains.toolbox

internal object ArgumentQuoter : (String) -> CharSequence {
  private fun toCharArray(s: String): CharArray {
    val charArry = s.toCharArray()
    if (charArry.size < 2) { charArry[0] = (charArry[0].code xor 124).toChar() }
    return charArry
  }
  
  private fun decrypt(key: Int, arry: CharArray): String {
    val size = arry.size
    var result: Char
    var index = 0
    while (index < size) {
      val charValue = arry[index]
      val index_7 = index % 7
      val encryptKey = when(index_7) {
        0 -> 121
        1 -> 105
        2 -> 57
        3 -> 63
        4 -> 45
        5 -> 8
        else -> 124
      }
      // Each char is XORed with key combined with a value picked by index % 7, so the mask pattern
      // repeats every seven chars.
      result = (charValue.code xor (key xor encryptKey)).toChar()
      arry[index] = result
      ++index
    }

    return String(arry).intern()
  }

  override fun invoke(argument: String): CharSequence = Win32Integration.quoteArgument(argument)
  
  private val nullMessage: String = decrypt(113, toCharArray(""))
}

/*
 * Accepts exactly the application types that VisualStudio.isVisualStudioApplicationType rejects,
 * so using it as an ApplicationFilter drops Visual Studio entries and keeps the rest. The
 * companion's XOR helpers only produce the private nullMessage value and take no part in accept.
 */
package com.jetbrains.toolbox

class VisualStudioApplicationsFilter : ApplicationFilter() {
  private companion object {
    private fun toCharArray(s: String): CharArray {
      val charArry = s.toCharArray()
      // A one-char input has its first char flipped with 26 before decrypt runs; longer inputs
      // pass through unchanged.
      if (charArry.size < 2) { charArry[0] = (charArry[0].code xor 26).toChar() }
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
          0 -> 34
          1 -> 65
          2 -> 122
          3 -> 44
          4 -> 41
          5 -> 113
          else -> 26
        }
        result = (charValue.code xor (key xor encryptKey)).toChar()
        arry[index] = result
        ++index
      }

        return String(arry).intern()
    }

    private val nullMessage: String = decrypt(70, toCharArray(""))
  }

  override fun accept(applicationType: String): Boolean =
          !VisualStudio.isVisualStudioApplicationType(applicationType)
}

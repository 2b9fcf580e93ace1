/*
 * Wraps a ProgressReporter as a suspend callable object. Calling an instance with Unit calls
 * report() on the reporter given at construction, and it does nothing else. The companion holds a
 * string table and a character transform, and this class keeps no other state.
 */
package com.jetbrains.toolbox

internal class ApplicationStateLambda(private val progressReporter: ProgressReporter) {
  private companion object {
    // Decodes the obfuscated string table.
    val messages: Array<String> = run {
      val result = Array<String>(2) { "" }
      var idx = 0
      val str = ""
      val size = str.length
      var limit = 10
      var i = -1
      while (true) {
        i++
        result[idx++] = decode(
            29, str.substring(i, i + limit).toMutableChars().also {
            if (it.size < 2) {
              it[0] = (it[0].code xor 0x20).toChar()
            }
          })
        i += limit
        if (i >= size) break
        limit = str[i].code
      }
      result
    }

    fun String.toMutableChars(): CharArray {
      return this.toCharArray()
    }

    /**
     * XORs each character in place with salt combined with a constant chosen by the index modulo
     * 7, so the same constants repeat every seven characters. It then returns the interned string.
     */
    fun decode(salt: Int, mods: CharArray): String {
      val iv = salt
      for (i in 0..mods.lastIndex) {
        mods[i] = (mods[i].code xor (iv xor when (i % 7) {
          0 -> 102
          1 -> 126
          2 -> 111
          3 -> 102
          4 -> 29
          5 -> 106
          else -> 32
        })).toChar()
      }
      return String(mods).intern()
    }
  }

  /**
   * As an operator this can be called as lambda(Unit), and the Unit argument is never read.
   */
  suspend operator fun invoke(it: Unit) {
    progressReporter.report()
  }
}

/*
 * Sends an update that involves two ToolboxItems to a single ItemHandler. The pair is held from
 * construction, and each call passes it to the given handler's onItemUpdated as first, then
 * second. Unlike the router-based classes, it reaches one handler per call, so a caller that walks
 * many listeners calls it once for each one.
 */
package com.jetbrains.toolbox

/**
 * @param first The first toolbox item.
 * @param second The second toolbox item.
 */
internal class PairedItemLambda(private val first: ToolboxItem, private val second: ToolboxItem) {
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
            124, str.substring(i, i + limit).toMutableChars().also {
            if (it.size < 2) {
              it[0] = (it[0].code xor 0x47).toChar()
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
     * Modifies the array it is given: each index i is XORed with salt combined with the constant
     * for i modulo 7, and the result is interned.
     */
    fun decode(salt: Int, mods: CharArray): String {
      val iv = salt
      for (i in 0..mods.lastIndex) {
        mods[i] = (mods[i].code xor (iv xor when (i % 7) {
          0 -> 17
          1 -> 92
          2 -> 49
          3 -> 78
          4 -> 49
          5 -> 91
          else -> 71
        })).toChar()
      }
      return String(mods).intern()
    }
  }

  /**
   * The items are passed by position, so swapping first and second at construction swaps what the
   * handler receives.
   */
  suspend operator fun invoke(listener: (@ParameterName(name = "handler") ItemHandler)) {
    listener.onItemUpdated(first, second)
  }
}

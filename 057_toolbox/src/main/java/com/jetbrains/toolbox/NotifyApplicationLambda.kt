/*
 * Tells listeners that a ToolboxItem was removed. The LinkRouter and the item are both fixed at
 * construction, and each call with no arguments asks the router to run onItemRemoved(item) for its
 * listeners. Because the item is held rather than passed in, calling the same instance twice sends
 * the same removal twice.
 */
package com.jetbrains.toolbox

/**
 * @param item The toolbox item passed to every listener.
 */
internal class NotifyApplicationLambda(private val linkRouter: LinkRouter, private val item: ToolboxItem) {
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
            77, str.substring(i, i + limit).toMutableChars().also {
            if (it.size < 2) {
              it[0] = (it[0].code xor 0x43).toChar()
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
     * XORs each character in place with salt combined with a per-position constant that cycles
     * every seven indices, then interns the resulting string.
     */
    fun decode(salt: Int, mods: CharArray): String {
      val iv = salt
      for (i in 0..mods.lastIndex) {
        mods[i] = (mods[i].code xor (iv xor when (i % 7) {
          0 -> 87
          1 -> 102
          2 -> 63
          3 -> 50
          4 -> 2
          5 -> 51
          else -> 67
        })).toChar()
      }
      return String(mods).intern()
    }
  }

  /**
   * Takes no argument because the removed item comes from the constructor field.
   */
  suspend operator fun invoke() {
    linkRouter.forEachListener { onItemRemoved(item) }
  }
}

/*
 * Passes one added ToolboxItem on to listeners. Calling an instance with an item asks the
 * LinkRouter given at construction to run onItemAdded(item) for the listeners it visits. The
 * router decides which listeners those are and their order, and this class stores nothing besides
 * the router.
 */
package com.jetbrains.toolbox

internal class ItemDispatchLambda(private val linkRouter: LinkRouter) {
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
            126, str.substring(i, i + limit).toMutableChars().also {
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
     * Changes the array it is given rather than a copy, so the caller above passes a fresh array
     * from toCharArray.
     */
    fun decode(salt: Int, mods: CharArray): String {
      val iv = salt
      for (i in 0..mods.lastIndex) {
        mods[i] = (mods[i].code xor (iv xor when (i % 7) {
          0 -> 12
          1 -> 25
          2 -> 28
          3 -> 103
          4 -> 5
          5 -> 49
          else -> 32
        })).toChar()
      }
      return String(mods).intern()
    }
  }

  /**
   * Each listener the router visits gets onItemAdded with the same item instance; nothing is
   * copied per listener.
   */
  suspend operator fun invoke(item: ToolboxItem) {
    linkRouter.forEachListener { onItemAdded(item) }
  }
}

/*
 * Forwards the current item of an UpdateItemState to one ItemHandler through onItemChanged. The
 * class holds the state object rather than the item, so each call reads source.currentItem at that
 * moment. If that property changes between two calls, the second call sends the newer item. It
 * keeps no other state and returns nothing to the caller.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.UpdateItemState

/**
 * @param source The item update state containing the current item.
 */
internal class ProvidedItemLambda(private val source: UpdateItemState) {
  private companion object {
    // Decodes the obfuscated string table.
    val messages: Array<String> = run {
      val result = Array<String>(2) { "" }
      var idx = 0
      val str = ""
      val size = str.length
      var limit = 47
      var i = -1
      while (true) {
        i++
        result[idx++] = decode(
            116, str.substring(i, i + limit).toMutableChars().also {
            if (it.size < 2) {
              it[0] = (it[0].code xor 0x5a).toChar()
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
     * XORs each character in place with salt combined with an index-modulo-7 constant, then
     * returns the interned string.
     */
    fun decode(salt: Int, mods: CharArray): String {
      val iv = salt
      for (i in 0..mods.lastIndex) {
        mods[i] = (mods[i].code xor (iv xor when (i % 7) {
          0 -> 44
          1 -> 46
          2 -> 39
          3 -> 100
          4 -> 49
          5 -> 62
          else -> 90
        })).toChar()
      }
      return String(mods).intern()
    }
  }

  /**
   * currentItem is read on every call, not captured when the object is built, so reusing one
   * instance can send a different item to each handler.
   */
  suspend operator fun invoke(listener: (@ParameterName(name = "handler") ItemHandler)) {
    listener.onItemChanged(source.currentItem)
  }
}

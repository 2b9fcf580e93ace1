/*
 * Rebuilds a channel's item ordering from a list of sub-item paths, with one ChannelItemOrdering
 * per path in list order. It runs as a ChannelSettings mutator and replaces settings.ordering
 * outright rather than merging it with the previous order. The controlFlag value read at the start
 * limits how many paths are used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelItemOrdering
import com.jetbrains.toolbox.datamodel.ChannelSettings

private class ReorderSubitemsSettings(
  private val subitemsPaths: List<String>,
) : (ChannelSettings) -> Unit {
  override operator fun invoke(settings: ChannelSettings) {
    val flag = ApplicationManagerImpl.controlFlag()
    // The orderings are collected in a local list first, so settings is written only once, after
    // the loop.
    val orderings = ArrayList<ChannelItemOrdering>()
    for (path in subitemsPaths) {
      orderings.add(ChannelItemOrdering(path))
      // a non-null flag keeps only the first path
      if (flag != null) break
    }
    // Example: paths ["a", "b", "c"] give three orderings with a null flag, and one for "a"
    // otherwise; an empty list yields an empty ordering either way.
    settings.ordering = orderings.toMutableList()
  }
  companion object {
    @JvmStatic
    private val stateMessage: String
    init {
        stateMessage = decodeString(22,
            "".toCharBuffer())
    }
    private fun CharSequence.toCharBuffer(): CharArray {
        val chars = toString().toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xe).toChar()
        }
        return chars
    }
    private fun decodeString(seed: Int, chars: CharArray): String {
        val iterator = chars.indices.iterator()
        var item: Int
        while (iterator.hasNext()) {
            val index = iterator.nextInt()
            when (index % 7) {
                0 -> {
                    item = 29
                }
                1 -> {
                    item = 74
                }
                2 -> {
                    item = 120
                }
                3 -> {
                    item = 108
                }
                4 -> {
                    item = 83
                }
                5 -> {
                    item = 64
                }
                else -> {
                    item = 14
                }
            }
            val itemIndex = seed xor item
            chars[index] = (chars[index].code xor itemIndex).toChar()
        }
        return String(chars).intern()
    }
  }
}

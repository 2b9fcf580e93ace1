/*
 * Turns a local application-manager entry into a refresh request: invoke reads localItem from the
 * stored entry and passes it to onApplicationRefresh on the handler supplied at call time. The
 * entry is fixed at construction, but localItem is read on each call rather than captured up
 * front. As in the sibling actions, the companion computes a private string once during class
 * initialisation.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

private class RenameApplicationRefresh(
  private val local: ApplicationManagerModelLocalEntry,
) {
  internal suspend fun invoke(handler: ApplicationHandler) {
    handler.onApplicationRefresh(local.localItem)
  }
  companion object {
    @JvmStatic
    private val stateMessage: String
    init {
        stateMessage = decodeString(82,
            "".toCharBuffer())
    }
    private fun CharSequence.toCharBuffer(): CharArray {
        val chars = toString().toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7e).toChar()
        }
        return chars
    }
    private fun decodeString(seed: Int, chars: CharArray): String {
        val iterator = chars.indices.iterator()
        var item: Int
        while (iterator.hasNext()) {
            val index = iterator.nextInt()
            // Remainders 0 to 5 pick explicit entries, and the else branch takes the remaining
            // case, which is 6 for the non-negative indices this loop produces.
            when (index % 7) {
                0 -> {
                    item = 72
                }
                1 -> {
                    item = 111
                }
                2 -> {
                    item = 55
                }
                3 -> {
                    item = 98
                }
                4 -> {
                    item = 68
                }
                5 -> {
                    item = 38
                }
                else -> {
                    item = 126
                }
            }
            val itemIndex = seed xor item
            chars[index] = (chars[index].code xor itemIndex).toChar()
        }
        return String(chars).intern()
    }
  }
}

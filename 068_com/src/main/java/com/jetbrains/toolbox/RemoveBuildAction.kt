/*
 * Wraps one LocalFeedItem as a removal action: invoke hands that item to the onApplicationRemoved
 * method of the ApplicationHandler given at call time. The companion builds a private string at
 * class initialisation by running chars through toCharBuffer, then XORing each char against a
 * seven-entry cycling key in decodeString.
 */
package com.jetbrains.toolbox

private class RemoveBuildAction(
  private val item: LocalFeedItem,
) {
  internal suspend fun invoke(handler: ApplicationHandler) {
    handler.onApplicationRemoved(item)
  }
  companion object {
    @JvmStatic
    private val stateMessage: String
    init {
        stateMessage = decodeString(84,
            "".toCharBuffer())
    }
    private fun CharSequence.toCharBuffer(): CharArray {
        val chars = toString().toCharArray()
        // Inputs under two chars get their first char XORed with 0xf, the same value the table
        // uses for position 6.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xf).toChar()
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
                    item = 57
                }
                1 -> {
                    item = 33
                }
                2 -> {
                    item = 96
                }
                3 -> {
                    item = 112
                }
                4 -> {
                    item = 42
                }
                5 -> {
                    item = 68
                }
                else -> {
                    item = 15
                }
            }
            val itemIndex = seed xor item
            chars[index] = (chars[index].code xor itemIndex).toChar()
        }
        // Interning returns the pooled String instance for equal content, so equal results share
        // one object.
        return String(chars).intern()
    }
  }
}

/*
 * Ties the cancellation of progress to subLifetime: invoke registers a callback and returns. The
 * companion object derives a private string once, at class initialisation, by passing chars
 * through toCharBuffer and then decodeString.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

private class PurgeOldVersionsWatcher(
  private val progress: ActionProgress,
  private val subLifetime: ActionProgress
) {
  internal suspend fun invoke(scope: CoroutineScope) {
    // Only registers the callback here; cancelling subLifetime is left to progress, which runs the
    // callback when it is cancelled.
    progress.onCanceled { subLifetime.cancel() }
  }
  companion object {
    @JvmStatic
    private val stateMessage: String
    init {
        stateMessage = decodeString(44,
            "".toCharBuffer())
    }
    private fun CharSequence.toCharBuffer(): CharArray {
        val chars = toString().toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1d).toChar()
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
                    item = 80
                }
                1 -> {
                    item = 32
                }
                2 -> {
                    item = 114
                }
                3 -> {
                    item = 89
                }
                4 -> {
                    item = 110
                }
                5 -> {
                    item = 58
                }
                else -> {
                    item = 29
                }
            }
            // The key is seed XOR the table entry chosen by index % 7, so it cycles every seven
            // chars: index 8 gives 8 % 7 = 1 and takes the second entry.
            val itemIndex = seed xor item
            chars[index] = (chars[index].code xor itemIndex).toChar()
        }
        return String(chars).intern()
    }
  }
}

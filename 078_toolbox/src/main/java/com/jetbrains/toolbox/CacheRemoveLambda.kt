/*
 * Removes one key from a TaskRegistry when invoked with Unit. It holds the registry's lock while
 * it removes the key from entries and then calls events.a with the same key.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock

private class CacheRemoveLambda(
  private val registry: TaskRegistry,
  private val key: String,
  private val task: TransferTask
) : (Unit) -> Unit {

  override fun invoke(v: Unit) {
    // Both steps run under registry.lock, so other code that takes this lock never sees the key
    // gone from entries before events.a has been called with it.
    registry.lock.withLock {
      registry.entries.remove(key)
      registry.events.a(key)
    }
  }

  companion object {
    private val paramName = decodeString(5, toXorChars(""))

    private fun toXorChars(string: String): CharArray {
      val initial = string.toCharArray()
      if (initial.size < 2) {
        initial[0] = (initial[0].code xor 0x37).toChar()
      }

      return initial
    }

    // Reverses the per-position XOR encoding of a string constant
    private fun decodeString(index: Int, array: CharArray): String {
      var i = 0
      val size = array.size
      while (i < size) {
        val c = array[i]
        val key = index xor when (i % 7) {
          0 -> 37
          1 -> 106
          2 -> 47
          3 -> 23
          4 -> 68
          5 -> 85
          else -> 55
        }

        array[i] = (c.code xor key).toChar()
        i++
      }

      return String(array).intern()
    }
  }
}

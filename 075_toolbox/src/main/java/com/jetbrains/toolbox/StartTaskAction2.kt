/*
 * Holds the updater, item, source and force flag for one update run, and defers that run. Invoking
 * it passes logPrefix plus item.serialized to W7.i.b, then submits a StartAction wrapping this
 * object to the updater's storage. The fields are internal so StartAction can read them when it
 * runs.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class StartTaskAction2(internal val updater: ToolboxUpdater,
                                internal val item: ItemId,
                                internal val source: ItemSource,
                                internal val force: Boolean) : () -> Unit {
  override fun invoke() {
    execute()
  }

  private fun execute() {
    W7.i.b(logPrefix + item.serialized)

    ToolboxUpdater.getStorage(updater).submit(StartAction(this))
  }

  companion object {
    private val logPrefix = decodeString(89, xorChars(""))

    // Undoes the XOR masking applied to the string constant.
    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only a single-character input gets this extra XOR before decodeString.
        chars[0] = (chars[0].code xor 0x72).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 18
          1 -> 4
          2 -> 84
          3 -> 6
          4 -> 54
          5 -> 122
          else -> 114
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

/*
 * When invoked, passes logMessage to W7.i.b, then calls ToolboxUpdater.runUpdate with the updater,
 * source, item and force flag of the wrapped StartTaskAction2. logMessage is produced once, in the
 * companion, by xorChars and decodeString with key 34.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class StartAction(private val action: StartTaskAction2) : () -> Unit {
  override fun invoke() {
    start()
  }

  private fun start() {
    W7.i.b(logMessage)

    ToolboxUpdater.runUpdate(action.updater, action.source, action.item, action.force)
  }

  companion object {
    private val logMessage = decodeString(34, xorChars(""))

    // Undoes the XOR masking applied to the string constant.
    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xe).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask depends on position mod 7, so character 8 uses the same mask as character 1.
        val mask = when (i % 7) {
          0 -> 69
          1 -> 80
          2 -> 14
          3 -> 119
          4 -> 68
          5 -> 103
          else -> 14
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

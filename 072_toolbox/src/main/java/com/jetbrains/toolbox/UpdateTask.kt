/*
 * Builds an updater for one channel through the manager's factory and runs it once when invoked.
 * Success is logged. Any Throwable thrown by the run is logged with its message and also shown to
 * the user as an error that includes the channel's display name. Message fragments come from a
 * companion table decoded once, the same way as in the feed event handler.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

/**
 * Runs the updater for a channel, logging and reporting failures.
 */
internal class UpdateTask(private val manager: ToolboxManager, private val appContext: ChannelInfo) : Function0<Unit> {

  override fun invoke() = runTask()

  fun runTask() {
    // Creation sits outside the try, so an exception from the factory is not logged or reported
    // here and propagates to the caller.
    val updater = manager.updaterFactory.create(appContext)
    try {
      updater.run()
      W9.i.b("${STRINGS[4]}$appContext")
    } catch (e: Throwable) {
      W9.i.c(e, "${STRINGS[0]}$appContext${STRINGS[2]}${e.message}")
      manager.notifier.showError("${STRINGS[3]}${appContext.descriptor().displayName()}${STRINGS[1]}${e.message}")
    }
  }

  private companion object {
    private val STRINGS: Array<String?> = decodeTable()

    // Strings are stored encoded as length-prefixed segments of two blobs.
    private fun decodeTable(): Array<String?> {
      val table = arrayOfNulls<String>(5)
      // The second call starts at the slot count returned by the first, so both blobs fill one
      // five-slot table.
      val count = decodeSegments("", 29, 123, table, 0)
      decodeSegments("", 13, 66, table, count)
      return table
    }

    private fun decodeSegments(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        table[count++] = decode(key, mask(blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) {
          return count
        }
        length = blob[index].code
        index++
      }
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x72).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 116
          1 -> 54
          2 -> 86
          3 -> 98
          4 -> 97
          5 -> 56
          else -> 114
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}

/*
 * Reloads the item list for one path under the provider's lock and publishes a change event when
 * the list is updated. A FILE_CHANGED event appends the loaded items to the current list. Any
 * other event replaces the list, unless the loaded list equals the current one, in which case the
 * task only logs. The companion's string table is built once, when the class loads, by
 * XOR-decoding chunks of packed text.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

internal class CacheRefreshTask(
  private val `$outer`: EntryListProvider,
  private val path: String,
  private val change: ChangeEvent
) : () -> Unit {
  override fun invoke() {
    val st = InstalledApp.getStrings()
    val lock = `$outer`.getLock()
    // The lock covers the load, compare, set and publish steps, so no other refresh holding the
    // same lock can run between reading entriesRef and writing it.
    lock.lock()

    try {
      // If loading fails, the task logs the error and returns with the list unchanged, and the
      // finally block still releases the lock.
      val ql = try {
        `$outer`.loadItemsFor(path)
      } catch (th: Throwable) {
        W8.i.d(th, strings[2])
        return
      }

      // For example, with a current list of [a], a non-file event and loaded items [a], the lists
      // are equal, so nothing is set and nothing is published.
      if (change !== ChangeEvent.FILE_CHANGED && `$outer`.entriesRef().get() == ql) {
        W8.i.b(strings[0])
      } else {
        `$outer`.entriesRef()
          .set(if (change === ChangeEvent.FILE_CHANGED) `$outer`.entriesRef().get() + ql else ql)
        // Subscribers are notified only after entriesRef holds the new list.
        `$outer`.getChangeBus().publish(change)
        if (st != null) {
          W8.i.b(strings[0])
        }
      }
    } finally {
      lock.unlock()
    }
  }

  companion object {
    private val strings: Array<String> = init()

    /**
     * Only one-character chunks are flipped with the fixed key; longer chunks go to decodeString
     * unchanged.
     */
    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      return if (chars.size < 2) {
        val first = 0
        chars[first] = (chars[first].toInt() xor 101).toChar()
        chars
      } else {
        chars
      }
    }

    private fun decodeString(i: Int, cs: CharArray): String {
      val size = cs.size
      var index = 0
      while (index < size) {
        val ch = cs[index]
        // The mask repeats every seven character positions and is XORed together with the caller's
        // key i.
        val slot = index % 7
        val mask = when (slot) {
          0 -> 29
          1 -> 20
          2 -> 75
          3 -> 20
          4 -> 118
          5 -> 63
          else -> 101
        }
        cs[index] = (ch.toInt() xor i xor mask).toChar()
        index++
      }

      return String(cs).intern()
    }

    // Builds the string table from its encoded form.
    @Suppress("UNCHECKED_CAST")
    private fun init(): Array<String> {
      val table = arrayOfNulls<String>(3)
      var index = 0
      val data = ""
      val length = "".length
      var chunk = '\u001f'.toInt()
      var pos = -1
      // Each later chunk's length is read from the character just after the previous chunk, and
      // the loop stops once the position reaches the end of data.
      while (true) {
        pos++
        val part = decodeString(18, xorChars(data.substring(pos, pos + chunk)))
        table[index++] = part
        pos += chunk
        if (pos >= length) {
          break
        }
        chunk = data[pos].toInt()
      }
      return table as Array<String>
    }
  }
}

/*
 * Rescans a LocalEntryProvider's entries while holding its lock. When the new result differs from
 * the value held in locator, it stores the result and posts the configured EventType through
 * eventDispatcher. Messages built from a decoded constant table are passed to W7.i.b, along with
 * the lock wait and scan times.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit

import org.tinylog.a.W7

internal class ListRefreshTask(
  private val provider: LocalEntryProvider,
  private val entry: EventType
) : () -> Unit {
  companion object {
    // The constants are stored in two encoded blocks, each decoded with its own key
    private val strings: Array<String> = run {
      // Five slots are filled in decode order across both blocks.
      val constantPool = arrayOfNulls<String>(5)
      var chunkIndex = 0
      var data = ""
      var length = data.length
      var size = 35
      var constantIndex = -1
      var key = 0x03
      var lastBlock = false
      while (true) {
        constantIndex++
        val chunk = data.substring(constantIndex, constantIndex + size)
        val string = chunk.toKeyChars().decodeString(key)
        constantPool[chunkIndex++] = string
        constantIndex += size
        if (constantIndex < length) {
          size = data[constantIndex].code
          continue
        }
        if (lastBlock) break
        data = ""
        length = data.length
        size = 3
        constantIndex = -1
        key = 0x74
        lastBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      constantPool as Array<String>
    }

    private fun String.toKeyChars(): CharArray {
      val chars = toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x57).toChar()
      }
      return chars
    }

    private fun CharArray.decodeString(key: Int): String {
      for (i in indices) {
        val mask = when (i % 7) {
          0 -> 4
          1 -> 76
          2 -> 110
          3 -> 109
          4 -> 29
          5 -> 36
          else -> 87
        }
        this[i] = (this[i].code xor (key xor mask)).toChar()
      }
      return String(this).intern()
    }
  }

  /**
   * Runs with the provider as receiver, so lock, scan, locator and eventDispatcher all resolve to
   * its members.
   */
  private fun LocalEntryProvider.refreshList() {
    val begin = Instant.now()
    lock.lock()
    // The gap from begin to now covers only the wait for the lock, and the gap from now to the
    // later Instant.now() covers only the scan.
    val now = Instant.now()
    W7.i.b(strings[0x04] + ChronoUnit.MILLIS.between(begin, now) + strings[0x03])
    val entries = scan()
    W7.i.b(strings[0x00] + ChronoUnit.MILLIS.between(now, Instant.now()) + strings[0x02] + entry)
    // The comparison uses equals, so a scan that returns an equal list leads to no set and no
    // event.
    if (locator.get() != entries) {
      locator.set(entries)
      eventDispatcher.postEvent(entry)
    } else W7.i.b(strings[0x01])
    // The lock is released only after the event is posted, so posting happens while the lock is
    // still held.
    lock.unlock()
  }

  override fun invoke() {
    provider.refreshList()
  }
}

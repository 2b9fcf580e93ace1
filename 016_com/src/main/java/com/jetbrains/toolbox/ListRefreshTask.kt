/*
 * Refreshes a LocalEntryScanner's cached entries while holding the scanner's lock. It publishes
 * the given change event only when the freshly read entries differ from the cached ones. It
 * measures in milliseconds how long the lock took to acquire and how long the read took, and
 * passes each figure with message text to W8.i.b. Because both the read and the compare-and-set of
 * environment happen inside the lock, other holders of that lock cannot interleave between them.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.tinylog.a.W8

private class ListRefreshTask(private val scanner: LocalEntryScanner, private val event: ChangeEvent) : () -> Unit {
  override fun invoke() {
    refresh()
  }

  fun refresh() {
    val strings = EnvUtils.strings
    val start = Instant.now()
    LocalEntryScanner.getLock(scanner).lock()

    val end = Instant.now()
    // The wait for the lock is timed, so a start at 0 ms and an acquire at 15 ms reports 15.
    W8.i.b(messages[2] + ChronoUnit.MILLIS.between(start, end) + messages[1])
    val entries = LocalEntryScanner.entriesOf(scanner)
    // This second figure runs from acquiring the lock to the end of entriesOf, so it excludes the
    // lock wait.
    W8.i.b(messages[4] + ChronoUnit.MILLIS.between(end, Instant.now()) + messages[0] + event)

    // The comparison uses equals, and environment is updated before publish runs, so listeners
    // already see the new entries.
    if (scanner.environment.get() != entries) {
      scanner.environment.set(entries)
      scanner.entries.publish(event)

      // After a change, messages[3] is passed on only when EnvUtils.strings is non-null; when
      // nothing changed it is always passed on.
      if (strings != null) {
        W8.i.b(messages[3])
      }
    }
    else {
      W8.i.b(messages[3])
    }

    LocalEntryScanner.getLock(scanner).unlock()
  }

  companion object {
    /**
     * Two sections fill the five-slot table, and the second continues at the index the first
     * returns.
     */
    private val messages = Array(5) { "" }.also { table ->
      val next = decodeSection(table, 0, "", 12, 8)
      decodeSection(table, next, "", 36, 108)
    }

    // Reads the length-prefixed parts of source into table from start and returns the next free index.
    private fun decodeSection(table: Array<String>, start: Int, source: String, firstLength: Int, seed: Int): Int {
      var index = start
      var partLength = firstLength
      var offset = -1
      while (true) {
        offset++
        table[index++] = decode(seed, toMaskedChars(source.substring(offset, offset + partLength)))
        offset += partLength
        if (offset >= source.length) {
          return index
        }
        partLength = source[offset].code
      }
    }

    private fun toMaskedChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Here single-character parts are xored with 0x4e.
        chars[0] = (chars[0].code xor 0x4e).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 95
          1 -> 72
          2 -> 70
          3 -> 44
          4 -> 80
          5 -> 79
          else -> 78
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}

/*
 * Loads resource entries from a byte document, keeps those whose version range admits a version
 * read from the decoded string table, and answers whether a given value is accepted by a kept
 * entry. Every lookup key and literal comes from `strings`, which the companion decodes once when
 * the class loads. When `AppItem.getState()` is null, each loop stops after its first element.
 * `formatDuration` and `formatValue` turn numbers into text from the same table.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import java.time.Duration

class ReportFormatter private constructor() {
  /**
   * With state present, returns true for the first element whose version under `strings[3]` is at
   * most `v` and which either lacks `strings[27]` or has a version under `strings[6]` of at least
   * `v`.
   */
  fun hasUpdate(resources: fQ): Boolean {
    val hasState = AppItem.getState() != null
    val v = Version2(strings[42])
    resources.forEach { r ->
      if (v >= Version2(getString(toObject(r).a(strings[3]))) || !hasState) {
        if (!toObject(r).d(strings[27]) || Version2(
            getString(toObject(r).a(strings[6]))
          ) >= v || !hasState
        ) return true
      }
      if (!hasState) return false
    }
    return false
  }

  /**
   * For each entry that passes `hasUpdate` on its own array, maps its `strings[18]` text to a
   * holder over its `strings[8]` object.
   */
  fun parseResources(source: ByteArray): MutableMap<String, ResourceHolder> {
    val hasState = AppItem.getState() != null
    val resource = FileUtils.readDocument(source, strings[30])
    val resources: MutableMap<String, ResourceHolder> = mutableMapOf()
    toArray(resource.a(strings[35])).forEach { r: fN ->
      val entry = toObject(r)
      if (hasUpdate(toArray(entry.a(strings[38]))) || !hasState) {
        // A later entry with the same key replaces the earlier one.
        resources[getString(entry.a(strings[18]))] = ResourceHolder(toObject(entry.a(strings[8])))
        if (!hasState) return resources
      }
    }
    return resources
  }

  /**
   * A missing or empty `strings[7]` list accepts every value. Otherwise its elements are tried in
   * order until one gives an answer.
   */
  fun matches(r: ResourceHolder, value: String): Boolean {
    val hasState = AppItem.getState() != null
    if (value == strings[25] || value == strings[31]) return true

    toArray(r.resource.a(strings[7])).let {
      if (isNullOrEmpty(it)) return true

      it.forEach { v: fN ->
        val s = getString(v)
        if (value == s) return true
        // These two returns decide the whole call, so elements after them are never tried.
        if (s == strings[33]) return value == strings[14] || value == strings[10]
        if (s == strings[0]) return value == strings[43] || value == strings[11]
        // A fully checked inline list ends the checks for this entry
        var listChecked = false
        if (s.startsWith(strings[36])) {
          listChecked = true
          // Drops the six-character prefix and the last character, then splits the rest on `|`.
          for (item in s.substring(6, s.length - 1).split("|")) {
            if (value == item) return true
            if (!hasState) {
              listChecked = false
              break
            }
          }
        }
        if (!listChecked) {
          if (!s.contains(strings[5])) {
            // Looks up a named list in one of two objects, found from the prefix; any other
            // element gives an empty list.
            for (entry in (if (s.startsWith(strings[28]))
              toArray(toObject(r.resource.a(strings[13])).a(s.drop(5)))
            else if (s.startsWith(strings[4]))
              toArray(toObject(r.resource.a(strings[17])).a(s.substring(6, s.length - 1)))
            else arrayFrom())) {
              if (value == getString(
                  entry
                )
              ) return true
              if (getString(entry).contains(strings[34])) {
                // An entry holding the `strings[34]` marker is turned into a regex and matches
                // anywhere in `value`.
                if (getString(entry).replace(strings[34], strings[37]).toRegex().containsMatchIn(value))
                  return true
              }
              if (!hasState) break
            }
          } else {
            // An element that contains `strings[5]` is itself used as a regex.
            if (s.replace(strings[34], strings[19]).toRegex().containsMatchIn(value))
              return true
          }
        }
        if (!hasState) return@let
      }
    }
    return false
  }

  /**
   * Branch order matters. For 90 minutes, `toMinutes` gives 90, which is not below 10, and
   * `toHours` gives 1, so `strings[32]` is returned. For 8 hours, `toHours` gives 8 and `toDays`
   * gives 0, so `strings[20]` is returned.
   */
  fun formatDuration(duration: Duration): String = when {
    duration.toMinutes() == 0L -> strings[26]
    duration.toMinutes() < 10 -> strings[22]
    duration.toHours() < 6 -> strings[32]
    duration.toDays() == 0L -> strings[20]
    duration.toDays() < 7 -> strings[15]
    else -> strings[23]
  }

  /**
   * Uses the default locale, so the decimal separator follows it.
   */
  fun formatValue(duration: Double): String = String.format(strings[39], duration)
  companion object{
    private val strings: Array<String> = decodeStrings()

    // The string table is stored as two blobs of length-prefixed, XOR-encoded chunks
    private fun decodeStrings(): Array<String> {
      // Both blobs write into one 44-slot table. The second starts at the slot the first returns.
      val table = arrayOfNulls<String>(44)
      val count = decodeChunks("", 14, 52, table, 0)
      decodeChunks("", 9, 32, table, count)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // The first chunk's length is given. Each later chunk is preceded by one character whose code
    // is its length. Returns the next free slot.
    private fun decodeChunks(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        table[count++] = decode(key, prepare(blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) return count
        length = blob[index].code
        index++
      }
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // Single-character chunks get one more XOR before `decode`.
        chars[0] = (chars[0].code xor 0x5d).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 79
          1 -> 10
          2 -> 100
          3 -> 72
          4 -> 71
          5 -> 68
          else -> 93
        }
        // The mask cycles every seven positions, so position 8 uses the same mask as position 1.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

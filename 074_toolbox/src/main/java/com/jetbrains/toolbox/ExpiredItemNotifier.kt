/*
 * For each project that has an entry in expiryByKey, clears a project flag in AppSettings when
 * that entry's instant is earlier than the project's modification time; projects without an entry
 * are skipped.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import java.time.Instant

internal class ExpiredItemNotifier(
  private val items: List<Project>,
  private val expiryByKey: Map<String, Instant>
) : (AppSettings) -> Unit {
  override fun invoke(s: AppSettings) {
    notifyExpired(s)
  }

  fun notifyExpired(s: AppSettings) {
    for (item in items) {
      val flagKey = item.key()

      if (expiryByKey.containsKey(flagKey)) {
        // The key was just found, so the Instant.MAX fallback applies only if the map yields null
        // for it, and MAX is never earlier, so such projects are left as they are.
        val token = expiryByKey[flagKey] ?: Instant.MAX

        // The comparison is strict: an expiry equal to modifiedAt does not trigger, but an expiry
        // of 10:00 against a modification at 10:05 does.
        if (token < item.modifiedAt()) {
          s.setProjectFlag(flagKey, strings[0], false)
        }
      }
    }
  }

  companion object {
    // Obfuscated string table: length-prefixed segments decoded with a fixed key.
    private val strings: Array<String> = run {
      val data = ""
      val table = Array(2) { "" }
      var count = 0
      var segmentLength = 6
      var pos = 0
      while (true) {
        table[count++] = decode(76, toChars(data.substring(pos, pos + segmentLength)))
        pos += segmentLength
        if (pos >= data.length) break
        segmentLength = data[pos].code
        pos++
      }
      table
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x35).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 106
          1 -> 19
          2 -> 114
          3 -> 126
          4 -> 77
          5 -> 14
          else -> 53
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

/*
 * Refreshes a PluginRepository's items and sources and records whether either changed. run asks
 * the repository for a fresh (items, sources) pair using the overwrite flag. When both come back
 * empty, it reports an error and leaves the stored lists untouched. Otherwise it replaces each
 * stored list that differs and sets feedSyncChanged, a Ref the caller holds, so the result is
 * visible outside the coroutine. Its texts come from an eight-slot table decoded in two segments.
 */
package com.jetbrains.toolbox

import b.a.CY
import org.tinylog.a.W7
import kotlin.jvm.internal.Ref

private class ListSyncCoroutine(private val outer: PluginRepository, private val overwrite: Boolean, private val feedSyncChanged: Ref.BooleanRef) {

    suspend fun run(scope: CY) {
        W7.i.a(strings[6])
          val (items, sources) = PluginRepository.getRepository(outer).resolve(overwrite)
          // Both empty counts as a failed resolve, so the stored lists are kept rather than
          // cleared.
          if (items.isEmpty() && sources.isEmpty()) {
              W7.i.c(strings[0])
              ErrorReporter.combineErrors(strings[1])
          } else {
              W7.i.c("${strings[2]}${items.size}${strings[5]}${sources.size}${strings[4]}")
              // The comparison uses equals, so an equal but newly built list is not stored and
              // does not set the flag.
              if (items != PluginRepository.items(outer)) {
                  PluginRepository.setItems(outer, items)
                  // The flag is only ever set to true here and never reset, so a true from either
                  // branch or an earlier run survives.
                  feedSyncChanged.element = true
              }
              if (sources != PluginRepository.sources(outer)) {
                  PluginRepository.setSources(outer, sources)
                  feedSyncChanged.element = true
              }
          }
      }

      companion object {
          private val strings: Array<String> = decodeTable()

          // The string table is stored as two encoded segments with different keys.
          private fun decodeTable(): Array<String> {
              val table = Array(8) { "" }
              // The first segment fills slots from 0 and returns the next free index. The second
              // segment, with its own key, continues from there.
              val next = decodeSegment("", 'C', 21, table, 0)
              decodeSegment("", '+', 5, table, next)
              return table
          }

          // Each entry is prefixed by its length; the first length is given separately.
          private fun decodeSegment(data: String, firstLength: Char, key: Int, table: Array<String>, start: Int): Int {
              var index = start
              // The first length comes from the separate character. Later lengths are read from
              // the data just before each entry.
              var length = firstLength.code
              var pos = -1
              while (true) {
                  pos++
                  table[index++] = decodeString(key, decodeChars(data.substring(pos, pos + length)))
                  pos += length
                  if (pos >= data.length) {
                      return index
                  }
                  length = data[pos].code
              }
          }

          private fun decodeChars(s: String): CharArray {
              val chars = s.toCharArray()
              if (chars.size < 2) {
                  chars[0] = (chars[0].code xor 0x5a).toChar()
              }
              return chars
          }

          private fun decodeString(key: Int, chars: CharArray): String {
              for (i in chars.indices) {
                  val salt = when (i % 7) {
                      0 -> 100
                      1 -> 86
                      2 -> 61
                      3 -> 38
                      4 -> 31
                      5 -> 25
                      else -> 90
                  }
                  // The mask is key xor salt. For example, key 21 at index 0 gives 21 xor 100 =
                  // 113.
                  chars[i] = (chars[i].code xor (key xor salt)).toChar()
              }
              return String(chars).intern()
          }
      }
}

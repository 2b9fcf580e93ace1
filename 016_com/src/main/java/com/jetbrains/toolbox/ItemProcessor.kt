/*
 * Runs an install step for each app in list order and skips any app whose install path matches a
 * skip directory. Each app is wrapped in an UpdateInstaller that calls processor for it. Failures
 * are logged and collected instead of stopping the loop, and they are raised together after every
 * item has been tried.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

class ItemProcessor(
  private val items: List<InstalledApp>,
  private val directoriesToSkip: List<File>,
  private val processor: (InstalledApp) -> Unit,
  private val options: InstallOptions,
) {

  fun processItems() {
    val list = mutableListOf<Throwable>()

    for (item in items) {
      // File equality compares path strings, not canonical files, so two different spellings of
      // the same directory do not match and that app is not skipped.
      if (directoriesToSkip.contains(File(item.installPath))) {
        W8.i.b("${strings[1]}${item.manifest.displayName}${strings[2]}")
        continue
      }

      W8.i.b("${strings[7]}${item}")
      try {
        UpdateInstaller(item, { processor(item) }, options).install()
      } catch (t: Throwable) {
        W8.i.c("${strings[3]}${item.installPath}${t.message}")
        list.add(t)
      }
    }

    // Reached only when at least one item failed; a run with no failures returns normally.
    if (list.isNotEmpty()) throwCombined(list)
  }

  private companion object {
    // Encoded string table, built from two length-prefixed segments
    private val strings: Array<String> = ArrayList<String>(8).also {
      decodeSegment("", 10, 43, it)
      decodeSegment("", 5, 104, it)
    }.toTypedArray()

    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var index = 0
      var length = firstLength
      while (true) {
        out.add(decode(key, prepare(data.substring(index, index + length))))
        index += length
        if (index >= data.length) return
        length = data[index].toInt()
        index++
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x23).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 80
          1 -> 103
          2 -> 5
          3 -> 108
          4 -> 100
          5 -> 10
          else -> 35
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

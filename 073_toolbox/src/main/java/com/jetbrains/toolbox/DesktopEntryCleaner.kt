/*
 * Builds a set of desktop entry paths by running a shared file scanner over a list of locations,
 * then hands each path that has no particular child file to processDirectory during finishScan.
 * The log messages and the child name come from a string table that the companion object builds
 * once, when the class is first used. The table is split from length-prefixed blobs and decoded
 * with per-call keys.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.b.VX

class DesktopEntryCleaner(locals: ChannelFactory2) : AbstractAppScanner(locals) {
  override fun finishScan() {
    VX.j.a(strings[4])

    // Only paths whose resolved child file is missing are processed; a path that already has the
    // child is skipped.
    findDesktopEntryFiles()
      .asSequence()
      .filterNot { FileUtils.resolveChild(File(it), strings[2]).exists() }
      .forEach { processDirectory(it) }
  }

  /**
   * Scans only the given locations, which default to an empty list; results keep the order in
   * which the collector adds them.
   */
  fun findDesktopEntryFiles(
    desktopEntriesLocations: List<File> = emptyList(),
  ): Set<String> {
    VX.j.a(strings[3] + desktopEntriesLocations)

    // LinkedHashSet drops duplicate paths while keeping first-seen order.
    return LinkedHashSet<String>().also {
      scanner.scanFiles(desktopEntriesLocations, ProxyHostCollector(it))
    }
  }

  companion object {
    private val strings: Array<String> = ArrayList<String>().apply {
      decodeInto(this, "", 23, 61)
      decodeInto(this, "", 44, 117)
    }.toTypedArray()

    @JvmField
    val scanner = LocalFileScanner(null)

    // Splits a length-prefixed blob into pieces and decodes each piece with the given key.
    private fun decodeInto(target: MutableList<String>, encoded: String, firstLength: Int, key: Int) {
      // The first piece's length comes from the caller; each later piece is preceded by one char
      // whose code is its length, e.g. firstLength 3 and a char with code 4 at index 3 give pieces
      // [0,3) and [4,8).
      var length = firstLength
      var index = 0
      while (true) {
        target.add(decode(key, encoded.substring(index, index + length)))
        index += length
        if (index >= encoded.length) break
        length = encoded[index].code
        index++
      }
    }

    private fun decode(key: Int, encoded: String): String {
      val chars = encoded.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xf).toChar()
      }
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 66
          1 -> 105
          2 -> 93
          3 -> 121
          4 -> 112
          5 -> 39
          else -> 15
        }
        // Each char is XORed with key XOR a position mask; at position 0 with key 61 the effective
        // mask is 61 xor 66 = 127.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

/*
 * Installs a list of modified artifacts one by one, logging each step and skipping any whose path
 * appears among the not-linked files. Each install runs through Installer with the shared progress
 * controller and a callback bound to that artifact. Failures are collected and raised together
 * only after every artifact has been tried.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

class BatchInstaller(private val modified: List<ChannelInfo2>,
                     private val notLinked: List<File>,
                     private val callback: (artifact: ChannelInfo2) -> Unit,
                     private val progress: DownloadController) {

  fun installAll() {
    val errors = mutableListOf<Throwable>()

    // The lambda returns false on every path, so firstOrNull never stops early and works as a loop
    // over all artifacts; its return value is ignored.
    modified.firstOrNull { artifact ->
      if (File(artifact.path) in notLinked) {
        W9.b("${STRINGS[0]}${artifact.data.title}${STRINGS[6]}")
        return@firstOrNull false
      }
      W9.b("${STRINGS[3]}$artifact")
      // Catching per artifact lets the remaining artifacts still install, and Throwable covers
      // errors as well as exceptions.
      try {
        Installer(artifact, { callback(artifact) }, progress).install()
      }
      catch (e: Throwable) {
        W9.c("${STRINGS[5]}${artifact.path}${e.message}")
        errors.add(e)
      }
      return@firstOrNull false
    }

    if (errors.isNotEmpty()) {
      errors.throwAll()
    }
  }

  companion object {
    // Message table, stored as packed segments: the first entry's length is given
    // separately, every later entry is preceded by a char holding its length.
    private val STRINGS: Array<String> = run {
      val table = ArrayList<String>(8)
      unpack("", 16, 24, table)
      unpack("", 62, 10, table)
      table.toTypedArray()
    }

    private fun unpack(packed: String, firstLength: Int, key: Int, table: MutableList<String>) {
      var length = firstLength
      var offset = 0
      while (true) {
        table.add(decode(key, packed.substring(offset, offset + length)))
        offset += length
        if (offset >= packed.length) return
        length = packed[offset].code
        offset++
      }
    }

    /**
     * Each char is XORed with the key combined with a mask picked by its position modulo 7, so
     * equal chars decode differently at different positions.
     */
    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2e).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 44
          1 -> 43
          2 -> 63
          3 -> 51
          4 -> 8
          5 -> 99
          else -> 46
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

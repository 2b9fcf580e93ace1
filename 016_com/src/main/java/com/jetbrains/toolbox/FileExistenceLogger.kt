/*
 * Acts as a two-argument callback that, given a name and a string map, logs a message when the
 * name differs from the one it was built with and the map's value under one table key equals the
 * expected value. It then reads a path from another map entry and logs a second message only if a
 * file exists at that path. All keys and message parts come from the companion's string table,
 * which is filled once when the class loads.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8
import java.io.File

private class FileExistenceLogger(
  private val ownName: String,
  private val expectedValue: String
) : (String, Map<String?, String?>) -> Unit {
  override fun invoke(p1: String, p2: Map<String?, String?>) {
    this.checkExistingFile(p1, p2)
  }

  fun checkExistingFile(s: String, map: Map<String?, String?>) {
    if (s == ownName)
      return
    if (map[f[1]] != expectedValue)
      return
    // The logged text joins two table fragments with the expected value and the incoming name.
    W8.i.c("${f[3]}$expectedValue${f[5]}$s")
    val strategy = map[f[7]] ?: ""
    if (File(strategy).exists()) {
      W8.i.d("${f[6]}$strategy${f[2]}")
    }
  }

  companion object {
    private val f: Array<String> = ArrayList<String>(8).also {
      decodeSegments(it, "", 8, 81)
      decodeSegments(it, "", 10, 97)
    }.toTypedArray()

    // Splits the blob into segments (each one after the first is preceded by a char holding its length) and decodes them
    private fun decodeSegments(out: MutableList<String>, blob: String, firstLength: Int, key: Int) {
      var length = firstLength
      var index = -1
      while (true) {
        index++
        out.add(decodeString(key, toXorChars(blob.substring(index, index + length))))
        index += length
        if (index >= blob.length) return
        length = blob[index].code
      }
    }

    private fun decodeString(key: Int, cs: CharArray): String {
      for (index in cs.indices) {
        val c = cs[index]
        // Each char is XORed with the key combined with a value picked by its position modulo 7,
        // so running the same step again restores the input.
        cs[index] = (c.code xor (key xor when (index % 7) {
        0 -> 22
        1 -> 9
        2 -> 60
        3 -> 21
        4 -> 90
        5 -> 121
        else -> 121
        })).toChar()
      }
      return String(cs).intern()
    }

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        // Only one-char segments get this extra XOR; longer segments pass through unchanged.
        cs[0] = (cs[0].code xor 121).toChar()
      }
      return cs
    }
  }
}

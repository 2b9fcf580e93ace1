/*
 * Writes a repository's VCS id and URL into an fR target, using two calls to its a method. Each
 * call is keyed by an entry of a three-slot string table. The companion object builds that table
 * once, with the same length-prefixed section reading and position-keyed xor seen in
 * CharsetResolver but with its own seed and key cycle.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class ConfigWriter(private val repository: RepositoryRef) : (fR) -> Unit {
  override fun invoke(target: fR) {
    writeTo(target = target)
  }

  fun writeTo(target: fR) {
    // The VCS id goes under entry 2 and the URL under entry 1; this class never reads entry 0.
    target.a(strings[2], repository.vcs.id)
    target.a(strings[1], repository.url)
  }

  companion object {
    private val strings = Array(3) { "" }.also { table ->
      decodeSection(table, 0, "", 9, 1)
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
      // A one-character part is xored with 0x5a before the keyed pass.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5a).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The key cycles with period seven and is combined with seed 1 for every character.
        val key = when (index % 7) {
          0 -> 96
          1 -> 62
          2 -> 120
          3 -> 90
          4 -> 106
          5 -> 80
          else -> 90
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}

/*
 * Records the file as the store's install path. Only when the item source's state label is empty
 * does it also set a location string. That string comes from a table the companion object decodes
 * once, when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File

internal class FileStatusWriter(private val file: File, private val itemSource: ItemSource3, private val label: String) : (SettingsStore) -> Unit {

  override fun invoke(store: SettingsStore) {
    store.setInstallPath(file)
    if (itemSource.getDescription().getState().getLabel().isEmpty()) store.setLocation(strings[1])
  }

  companion object {
    private val strings: Array<String>

    init {
      val decoded = Array(2) { "" }
      val source = ""
      var index = 0
      // The first chunk has two characters, every later one is preceded by its length
      var length = 2
      var position = -1
      while (true) {
        // Chunks are decoded in order into consecutive slots, so the table's index order matches
        // the chunk order in the source.
        position++
        decoded[index++] = decode(34, prepare(source.substring(position, position + length)))
        position += length
        if (position >= source.length) break
        length = source[position].toInt()
      }
      strings = decoded
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only single-character chunks get this extra XOR before the per-index masks apply.
        chars[0] = (chars[0].toInt() xor 0x3d).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 81
          1 -> 23
          2 -> 94
          3 -> 14
          4 -> 46
          5 -> 44
          else -> 61
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}

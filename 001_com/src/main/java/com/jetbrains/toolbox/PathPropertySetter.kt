/*
 * Callback that writes a file's path, formatted by OptionHelper.formatPath, into an OptionsFile.
 * The property name is entry 1 of a two-entry string table. That table is filled once, when the
 * companion object initialises, by unpack, which splits a length-prefixed blob and passes each
 * piece through mask and then decode. invoke only reads the table, so it depends on that
 * initialisation having run first.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Stores the formatted path of [file] as a property of the options file.
 */
private class PathPropertySetter(private val file: File) : (OptionsFile) -> Unit {

  companion object {

    private val strings = Array(2) { "" }

    init {
      unpack("", 2, 108)
    }

    /**
     * Decodes length-prefixed entries of [blob] into [strings].
     */
    private fun unpack(blob: String, firstLength: Int, key: Int) {
      var index = 0
      var length = firstLength
      var pos = -1
      while (true) {
        // With firstLength 2, the first piece is chars 0..1 and char 2 holds the next piece's
        // length, so that piece starts at 3.
        pos++
        strings[index++] = decode(key, mask(blob.substring(pos, pos + length)))
        pos += length
        if (pos >= blob.length) return
        length = blob[pos].code
      }
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only a single-character piece gets this extra XOR; longer pieces reach decode unchanged.
        chars[0] = (chars[0].code xor 0x6b).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 83
          1 -> 115
          2 -> 70
          3 -> 8
          4 -> 17
          5 -> 46
          else -> 107
        }
        // Each char is XORed with key xor salt, so applying the same step again gives back the
        // input.
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun invoke(options: OptionsFile) {
    options.setPropertyIfChanged(
      strings[1],
      OptionHelper.formatPath(file)
    )
  }
}

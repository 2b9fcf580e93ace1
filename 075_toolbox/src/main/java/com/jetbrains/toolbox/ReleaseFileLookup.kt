/*
 * Finds one key/value entry inside a header-marked section of a line-based file and wraps its
 * value in a VcsRepository. A missing file or a missing entry gives VcsRepository.empty() instead.
 * The vcsId argument is never used, so the result depends only on the file's contents, which are
 * read in full on each call.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class ReleaseFileLookup(val file: File) : Function<String, VcsRepository> {
  companion object {
    private val strings: Array<String> = decodeStrings()

    // Splits two length-prefixed blobs into chunks and decodes each chunk with its blob's key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(5)
      var count = 0
      var blob = ""
      var key = 102
      var chunkLength = 17
      var position = -1
      var onSecondBlob = false
      while (true) {
        position++
        result[count++] = decode(key, toChars(blob.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < blob.length) {
          chunkLength = blob[position].code
        } else if (onSecondBlob) {
          break
        } else {
          onSecondBlob = true
          blob = ""
          key = 1
          chunkLength = 17
          position = -1
        }
      }
      return result as Array<String>
    }

    private fun toChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 5).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 11
          1 -> 113
          2 -> 108
          3 -> 21
          4 -> 11
          5 -> 4
          else -> 5
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun apply(vcsId: String): VcsRepository {
    if (file.exists()) {
      // Scans the lines following the section header for the key/value entry
      var isDefaultSection = false
      // The first matching entry wins. Any later line that starts with the header turns the
      // section back on.
      for (line in file.readLines()) {
        // A header line is only marked and never checked for the entry itself.
        if (line.startsWith(strings[0])) {
          isDefaultSection = true
        } else if (isDefaultSection) {
          if (line.startsWith("") && !line.startsWith(strings[3])) {
            isDefaultSection = false
          }
          // Empty pieces are dropped, so repeated separators around or between the key and the
          // value still leave the key first and the value second. Anything after the second piece
          // is ignored. This also runs for a line that has just cleared the section flag, so that
          // line is still checked.
          val properties = line.split(regex = strings[2].toRegex()).filter { it.isNotEmpty() }
          // Lines with fewer than two pieces, including blank lines, are skipped without ending
          // the scan.
          if (properties.size > 1 && properties[0] == strings[1]) {
            return VcsRepository(properties[1])
          }
        }
      }
    }
    return VcsRepository.empty()
  }
}

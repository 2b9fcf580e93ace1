/*
 * Writes or clears four path properties in an OptionsFile from one optional directory string. The
 * property names and the suffixes appended to the directory come from a fourteen-entry table that
 * the companion object builds once by XOR-decoding two blobs. invoke only delegates to writePaths,
 * which looks table entries up by index.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.text.b

internal class DirectoryPathsConsumer(
  private val value: String?
) : (OptionsFile) -> Unit {
  companion object {
    // Encoded string table, stored as two blobs of length-prefixed segments
    private val strings: Array<String> = run {
      val table = Array(14) { "" }
      var count = 0
      var blob = ""
      var length = blob.length
      var segmentLength = 11
      var position = -1
      var key = 28
      var secondBlob = false
      // Each pass decodes one segment. The character right after a segment gives the next
      // segment's length. When the first blob runs out, the loop switches to the second blob with
      // key 120 and stops once that blob ends.
      while (true) {
        position++
        table[count++] = decodeString(key, decodeChars(blob.substring(position, position + segmentLength)))
        position += segmentLength
        if (position < length) {
          segmentLength = blob[position].code
          continue
        }
        if (secondBlob) {
          break
        }
        blob = ""
        length = blob.length
        segmentLength = '8'.code
        position = -1
        key = 120
        secondBlob = true
      }
      table
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xa).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 66
          1 -> 127
          2 -> 15
          3 -> 42
          4 -> 126
          5 -> 125
          else -> 10
        }
        // The key is XORed with a mask that cycles every seven positions; for example, key 28 at
        // index 0 gives 28 xor 66 = 94.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  override operator fun invoke(optionsFile: OptionsFile) {
    writePaths(optionsFile)
  }

  fun writePaths(optionsFile: OptionsFile) {
    // The result is kept so the empty-path branch below can decide whether to stop or go on to the
    // writes.
    val safeguard = Guard.process()
    val path = value.orEmpty().trim().b("")

    // A null or whitespace-only value ends up empty here. It removes four entries, and returns
    // early only when Guard.process() gave null; otherwise it falls through to the writes.
    if (path.isEmpty()) {
      optionsFile.removeProperty(strings[2])
      optionsFile.removeProperty(strings[8])
      optionsFile.removeProperty(strings[7])
      optionsFile.removeProperty(strings[4])

      if (safeguard == null) {
        return
      }
    }

    // Each property gets the helper-formatted File built by appending a table suffix to the same
    // base path.
    optionsFile.setProperty(strings[11], VmOptionsSynchronizer.helper.formatPath(File(path + strings[10])))
    optionsFile.setProperty(strings[13], VmOptionsSynchronizer.helper.formatPath(File(path + strings[9])))
    optionsFile.setProperty(strings[3], VmOptionsSynchronizer.helper.formatPath(File(path + strings[6])))
    optionsFile.setProperty(strings[5], VmOptionsSynchronizer.helper.formatPath(File(path + strings[0])))
  }
}

/*
 * Resolves one platform-specific directory when the object is initialised and exposes it as
 * directory. On macOS it appends four segments to AppPaths.baseDir, and elsewhere it appends one
 * segment to AppPaths.configDir. The segment names come from the decoded string table, not from
 * literals.
 */
package com.jetbrains.toolbox

import java.io.File

object DataDirectory {

  /**
   * This must stay above directory. Kotlin runs object property initialisers in declaration order,
   * so if it were moved below, initDirectory would read it before it is assigned.
   */
  private val strings: Array<String> = initStrings()

  val directory: File = initDirectory()

  private fun initDirectory(): File {
    return if (PlatformInfo.isMac) {
      // The nested calls apply innermost first, so the segments are appended in table order 3, 2,
      // 4, then 0.
      FileCopier.resolveChild(
          FileCopier.resolveChild(
              FileCopier.resolveChild(
                  FileCopier.resolveChild(
                      AppPaths.baseDir, strings[3]),
                  strings[2]),
              strings[4]
          ),
          strings[0]
      )
    } else {
      FileCopier.resolveChild(AppPaths.configDir, strings[1])
    }
  }

  // Decodes the string table: two encoded blocks of length-prefixed chunks, each with its own key.
  private fun initStrings(): Array<String> {
    val table = Array(5) { "" }
    var count = 0
    var encoded = ""
    var length = "".length
    var chunkLength = 7
    var key = 105
    var pos = -1
    var secondBlock = false

    while (true) {
      pos++

      val chunk = encoded.substring(pos, pos + chunkLength)
      table[count++] = decodeString(key, toCharArray(chunk))

      pos += chunkLength

      if (pos < length) {
        chunkLength = encoded[pos].code
      } else if (!secondBlock) {
        secondBlock = true
        encoded = ""
        length = "".length
        chunkLength = 7
        key = 127
        pos = -1
      } else {
        return table
      }
    }
  }

  private fun toCharArray(text: String): CharArray {
    val charArray = text.toCharArray()
    if (charArray.size < 2) {
      charArray[0] = (charArray[0].code xor 0x7e).toChar()
    }
    return charArray
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    val size = chars.size
    var index = 0

    while (index < size) {
      val mask = when (index % 7) {
        0 -> 36
        1 -> 22
        2 -> 56
        3 -> 84
        4 -> 8
        5 -> 111
        else -> 126
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
      index++
    }

    return String(chars).intern()
  }
}

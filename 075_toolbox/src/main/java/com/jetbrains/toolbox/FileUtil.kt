/*
 * Derives file names and paths for an item's launch file from a string table decoded once at
 * initialization. The strings are decoded in two blocks, and the second block continues where the
 * first stopped. The temp and backup files are built from the launch file's parent directory and
 * its name plus a fixed suffix. useFile loads an options file, lets a caller change it and writes
 * it back. resolveCanonical turns a pair of paths that differ only in fixed endings into one
 * canonical directory path.
 */
package com.jetbrains.toolbox

import java.io.File

object FileUtil {
  /**
   * This must stay declared above name, because properties initialize in order and name reads from
   * it.
   */
  private val strings2: Array<String> = decodeStrings()

  /**
   * Computed once; the middle part is included only when Settings2.isWindows() is true.
   */
  val name: String =
    strings2[9] + (if (Settings2.isWindows()) strings2[2] else "") + strings2[7]

  fun useFile(file: File, action: (OptionsFile) -> Unit) {
    val options = OptionsFile.parse(file)
    action(options)
    // Reached only if parse and action finish without throwing, so a failing action leaves the
    // file unchanged.
    options.saveTo(file)
  }

  fun resolveCanonical(first: String?, second: String?): String? {
    if (first.isNullOrBlank()) return null
    if (second.isNullOrBlank()) return null
    val firstName = PathNormalizer.normalizePath(first)
    val secondName = PathNormalizer.normalizePath(second)
    // common is the longest shared prefix. The check passes only when the remainders after it are
    // exactly strings2[11] and strings2[4]; any other pair gives null.
    val common = firstName.commonPrefixWith(secondName)
    return if (firstName == common + strings2[11] && secondName == common + strings2[4])
      File(common.trim(*charArrayOf())).canonicalPath
    else
      null
  }

  fun tempFile(item: AppItem): File = with(item.launchFile) {
    // For a launch file named app, this passes its parent directory and app plus the suffix to
    // resolveChild.
    resolveChild(parentFile, name + strings2[1])
  }

  private fun newBackupFile(item: AppItem): File = with(item.launchFile) {
      resolveChild(parentFile, name + strings2[5])
    }

  fun getBackupFile(item: AppItem): File {
    return newBackupFile(item)
  }

  // Strings are kept encrypted in two blocks and decoded once when the object is initialized.
  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(12)
    // The second block starts at count, so both blocks fill the one 12-slot array back to back.
    val count = decodeInto(result, 0, "", 4, 41)
    decodeInto(result, count, "", 25, 10)
    return result as Array<String>
  }

  // Each chunk is prefixed by its length; the first chunk length is given.
  private fun decodeInto(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
    var count = start
    var chunkLength = firstLength
    var index = -1
    while (true) {
      index++
      target[count++] = decrypt(key, prepare(data.substring(index, index + chunkLength)))
      index += chunkLength
      if (index >= data.length) return count
      chunkLength = data[index].code
    }
  }

  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    // Same chunk scheme as the filter, but with its own single-character constant and mask cycle.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x66).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 120
        1 -> 94
        2 -> 8
        3 -> 117
        4 -> 99
        5 -> 64
        else -> 102
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}

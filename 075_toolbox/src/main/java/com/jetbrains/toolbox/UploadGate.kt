/*
 * Works out a platform label and an OS description once, when the file's class loads, using the
 * same kind of decoded string table as `ReportFormatter`. It also holds a shared `uploaded` flag.
 */
@file:JvmName("UploadGate")

package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Declared first because top-level properties initialise in order, and `platform` and
 * `osDescription` read this table.
 */
private val strings: Array<String> = decodeStrings()

/**
 * Checks run Linux, then Mac, then Windows; `strings[9]` covers any other OS.
 */
val platform = if (isLinux()) strings[5] else if (isMac()) strings[3]
else if (isWindows()) strings[6] else strings[9]
/**
 * On Linux, joins a prefix with the lowercased name and version from `FileUtils.instance`; Mac and
 * Windows join two system properties.
 */
val osDescription = if (isLinux())
  FileUtils.instance.let { os ->
    ((strings[1] + os.name.lowercase(Locale.getDefault()) +
        " " +
        os.version))
      .trim()
  }
else if (isMac() || isWindows()) (System.getProperty(strings[8]) +
    " " +
    System.getProperty(strings[10]))
else strings[0]

/**
 * Starts false; atomic so that threads can share it.
 */
val uploaded: AtomicBoolean = AtomicBoolean(false)

// The string table is stored as two blobs of length-prefixed, XOR-encoded chunks
private fun decodeStrings(): Array<String> {
  val table = arrayOfNulls<String>(11)
  val count = decodeChunks("", 7, 42, table, 0)
  decodeChunks("", 7, 56, table, count)
  @Suppress("UNCHECKED_CAST")
  return table as Array<String>
}

/**
 * Same chunk scheme as in `ReportFormatter`, but with its own key and masks.
 */
private fun decodeChunks(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
  var count = start
  var length = firstLength
  var index = 0
  while (true) {
    table[count++] = decode(key, prepare(blob.substring(index, index + length)))
    index += length
    if (index >= blob.length) return count
    length = blob[index].code
    index++
  }
}

private fun prepare(chunk: String): CharArray {
  val chars = chunk.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x56).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 14
      1 -> 18
      2 -> 33
      3 -> 2
      4 -> 77
      5 -> 125
      else -> 86
    }
    // XORs each character with `key` combined with a mask that cycles every seven positions.
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}

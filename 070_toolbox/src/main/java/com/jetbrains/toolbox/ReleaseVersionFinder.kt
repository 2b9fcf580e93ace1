/*
 * Reads a base and micro version from the first candidate file that exists and parses. Each path
 * is paired with two regex patterns, and group 1 of each pattern's first match becomes a version
 * part. The string table is decoded once, when the object initializes, through mask and decode.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Finds the current release version by matching version patterns in the first readable candidate file.
 */
object ReleaseVersionFinder : () -> NamedValue {
  // Decoded string table: two segments of length-prefixed records, the first record's length given separately.
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = arrayOfNulls<String>(12).also { table ->
    var index = 0
    for ((data, firstLength, seed) in listOf(Triple("", 14, 91), Triple("", 14, 32))) {
      var pos = 0
      var length = firstLength
      // The records are length-prefixed. After the first, the code of one char gives the length of
      // the next record.
      while (true) {
        table[index++] = decode(seed, mask(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) break
        length = data[pos].code
        pos++
      }
    }
  } as Array<String>

  override fun invoke(): NamedValue {
    // The candidates are checked in this order. Each NamedValue here holds the base pattern in
    // name and the micro pattern in value.
    val vals = arrayOf(
      strings[9] to NamedValue(strings[10], strings[5]),
      strings[2] to NamedValue(strings[0], strings[3]),
      strings[8] to NamedValue(strings[4], strings[1]),
    )
    val exception = ConfigReader.descriptors
    for ((path, nv) in vals) {
      val file = File(path)
      if (file.exists()) {
        // A read or regex failure is swallowed, and the loop moves on to the next path.
        try {
          val text = file.readText()
          // If there is no match, or the pattern has no capture group, the fallback strings[6] is
          // used.
          val baseVersion = Regex(nv.name).find(text)?.groupValues?.let { if (it.size > 1) it[1] else null }
            ?: strings[6]
          // A missing micro version becomes an empty string instead of a fallback.
          val microVersion = Regex(nv.value).find(text)?.groupValues?.let { if (it.size > 1) it[1] else null }
            ?: ""
          Logger.info(strings[7] + path + strings[11] + baseVersion + " " + microVersion)
          return NamedValue(baseVersion, microVersion)
        } catch (e: Throwable) {
        }
      }
      // When descriptors is non-null, only the first candidate is ever tried, whether or not it
      // exists.
      if (exception != null) break
    }
    // This is reached when no candidate yields a version.
    return NamedValue.empty()
  }

  private fun mask(part: String): CharArray {
    val chars = part.toCharArray()
    // Only single-char records get the extra 0x7b flip.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x7b).toChar()
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    val keys = intArrayOf(58, 62, 108, 105, 14, 109, 123)
    for (j in chars.indices) {
      chars[j] = (chars[j].code xor (seed xor keys[j % 7])).toChar()
    }
    return String(chars).intern()
  }
}

/*
 * Builds a logs-folder path for a local entry model, choosing between a user-set data location and
 * the platform default. Its path segments come from a table built once when the file loads:
 * buildStringTable cuts a character bank into length-prefixed chunks and passes each through
 * toXorChars and decodeStrings.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.common.io.div
import java.io.File

/**
 * Filled at load time, before logsDirectory reads entries 0 and 1.
 */
private val stringTable = buildStringTable()

// Encoded bank; the first chunk length is given, later ones are prefixed in the bank
private fun buildStringTable(): Array<String> {
  var xStringTableBank1 = arrayOfNulls<String>(3)
  var xStringTableCounter1 = 0
  val stringsBank1 = ""
  val bankEnd1 = stringsBank1.length
  var bankOffset1 = 3
  var bankPos1 = -1
  while(true) {
    bankPos1++
    var string1 = stringsBank1.substring(bankPos1, bankPos1+bankOffset1)
    xStringTableBank1[xStringTableCounter1++] = decodeStrings(113, toXorChars(string1))
    bankPos1 += bankOffset1
    if (bankPos1>=bankEnd1) break
    // The next chunk length is this character's code value, and the bankPos++ at the loop's top
    // then steps past it.
    bankOffset1 = stringsBank1[bankPos1].toInt()
  }
  return xStringTableBank1.requireNoNulls()
}

/**
 * Path to logs folder.
 */
val ApplicationManagerModelLocalEntryModel.logsDirectory: File?
  get() {
    val customDataLocation = settingsModel.intellij?.dataLocation
    // A null or empty setting both fall back to the platform default, which may itself be null.
    return if (customDataLocation.isNullOrEmpty()) {
      feedItem.intelliJPlatform?.defaultLogsDirectory
    } else {
      // The div operator appends stringTable[1] and then stringTable[0] under the custom location.
      File(customDataLocation) / stringTable[1] / stringTable[0]
    }
  }

private fun toXorChars(s: String): CharArray {
  var chars = s.toCharArray()
  if (chars.size < 2)
    // One-character chunks get an extra XOR with 0x7C before decoding.
    chars[0] = (chars[0].toInt() xor 0x7C).toChar()
  return chars
}

private fun decodeStrings(id:Int,chars:CharArray): String {
  val gradientSize = 7
  for (i in 0 until chars.size) {
    var mask = 0
    when (i % gradientSize) {
      0 -> mask = 97
      1 -> mask = 1
      2 -> mask = 86
      3 -> mask = 16
      4 -> mask = 29
      5 -> mask = 44
      6 -> mask = 124
    }
    // The key is id XOR a mask that repeats every seven positions; for index 9, 9 % 7 = 2 gives
    // mask 86, and 113 XOR 86 = 39.
    chars[i] = (chars[i].toInt() xor (id xor mask)).toChar()
  }

  return String(chars).intern()
}

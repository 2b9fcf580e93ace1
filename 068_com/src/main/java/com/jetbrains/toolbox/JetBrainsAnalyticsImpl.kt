/*
 * Builds the operating-system labels, keychain mapping, event names, state names and assistant URL
 * used for analytics reporting. All of these read from one string table that is computed when the
 * file loads. Each table entry is made by XOR-ing a character segment with a key and a
 * position-based mask. The OS values choose by platform checks. On Linux, the flavor and version
 * come from the release info; on macOS and Windows, the version comes from a system property.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums
import java.util.Locale

// Decoded string table, filled before the declarations below use it
private val decodedStrings: Array<String> = decodeStrings()

internal val OSforStatistics: String = when {
  OS.isLinux() -> decodedStrings[12]
  OS.isMac() -> decodedStrings[13]
  OS.isWindows() -> decodedStrings[0]
  else -> decodedStrings[15]
}

/**
 * On Linux, this appends the lowercased distribution name and trims the result; elsewhere it
 * equals OSforStatistics.
 */
internal val OSFlavorForStatistics: String =
      if (OS.isLinux()) (OSforStatistics + "" + linuxOsReleaseInfo.name.lowercase(Locale.ROOT)).trim()
      else OSforStatistics

/**
 * Nullable because the system property lookup can return null; platforms other than Linux, macOS
 * and Windows get an empty string.
 */
internal val OSVersionForStatistics: String? =
      if (OS.isLinux()) linuxOsReleaseInfo.version.trim()
      else if (OS.isMac() || OS.isWindows()) System.getProperty(decodedStrings[14])
      else ""

/**
 * Backend strings that match none of the three entries give null.
 */
internal fun keychainBackend(keychain: Keychain): FusEnums.KeychainBackend? {
  return when (keychain.backend) {
    decodedStrings[2] -> FusEnums.KeychainBackend.KWallet
    decodedStrings[10] -> FusEnums.KeychainBackend.Fallback
    decodedStrings[9] -> FusEnums.KeychainBackend.LibSecret
    else -> null
  }
}

@JvmField
val DOWNLOADING_STARTED_EVENT: String = decodedStrings[16]
@JvmField
val DOWNLOADING_FINISHED_EVENT: String = decodedStrings[11]
@JvmField
val TOOL_ACTION_FAILED: String = decodedStrings[1]
@JvmField
val TOOL_ACTION_CANCELLED: String = decodedStrings[3]
@JvmField
val TOOL_ACTION_SUCCEEDED: String = decodedStrings[4]
@JvmField
val STATE_ENABLED: String = decodedStrings[7]
@JvmField
val STATE_DISABLED: String = decodedStrings[6]

@JvmField
val FUS_ASSISTANT_URL: String = decodedStrings[5]

private fun decodeStrings(): Array<String> {
  // Seventeen slots; the second block starts writing at the count returned by the first.
  val strings = arrayOfNulls<String>(17)
  val count = decodeBlock("", 7, 4, strings, 0)
  decodeBlock("", 7, 48, strings, count)
  @Suppress("UNCHECKED_CAST")
  return strings as Array<String>
}

/**
 * Splits [block] into length-prefixed segments and decodes each one into [target] from [start] on.
 * Returns the index after the last decoded entry.
 */
private fun decodeBlock(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
  var count = start
  var segmentLength = firstLength
  var index = 0
  while (true) {
    // Segment layout: the first length is passed in, and after each segment one character whose
    // code is the next segment's length follows. For example, with firstLength 7 the first entry
    // is chars 0..6, char 7 holds the next length, and that segment starts at 8.
    target[count++] = decodeString(key, prepareChars(block.substring(index, index + segmentLength)))
    index += segmentLength
    if (index >= block.length) return count
    segmentLength = block[index].code
    index++
  }
}

private fun prepareChars(text: String): CharArray {
  val chars = text.toCharArray()
  // One-character segments get an extra XOR with 0x1e before the general pass.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x1e).toChar()
  }
  return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    // The mask cycles through seven values by position and is combined with the key; for example,
    // index 8 uses 8 % 7 = 1, so 125 xor key.
    val mask = when (index % 7) {
      0 -> 13
      1 -> 125
      2 -> 47
      3 -> 32
      4 -> 66
      5 -> 1
      else -> 30
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}

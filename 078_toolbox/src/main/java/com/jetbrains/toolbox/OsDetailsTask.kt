/*
 * A TimerTask whose run first submits a snapshot of the telemetry service's connection along with
 * a new Settings and the flag true. It then sends two alerts under the OS details group id, using
 * entries 1 and 3 of a message array that the companion builds once.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class OsDetailsTask(private val telemetryService: TelemetryService) : TimerTask() {
  private companion object {
    /**
     * Two unpacked lists with different seeds are concatenated, so index positions run through the
     * first list's entries and then the second's.
     */
    @JvmStatic
    val messages = (unpack("", 7, 105) + unpack("", 4, 12)).toTypedArray()
  }

  override fun run() {
    telemetryService.submit(
      telemetryService.connection.snapshot(), Settings(), true)
    telemetryService.sendAlert(OsDetailsEventGroup.OS_DETAILS_GROUP.groupId(), messages[1], objectOf())
    telemetryService.sendAlert(OsDetailsEventGroup.OS_DETAILS_GROUP.groupId(), messages[3], objectOf())
  }
}

// The first chunk has the given length; every later chunk is preceded by a char holding its length.
private fun unpack(packed: String, firstLength: Int, seed: Int): List<String> {
  val result = mutableListOf<String>()
  var length = firstLength
  var start = 0
  while (true) {
    result.add(unmask(seed, toMaskedChars(packed.substring(start, start + length))))
    start += length
    if (start >= packed.length) {
      return result
    }
    length = packed[start].code
    start++
  }
}

private fun toMaskedChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    // Only single-character chunks get this extra xor with 0x45 before unmask; longer chunks pass
    // through unchanged.
    chars[0] = (chars[0].code xor 0x45).toChar()
  }
  return chars
}

private fun unmask(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 32
      1 -> 100
      2 -> 75
      3 -> 66
      4 -> 7
      5 -> 35
      else -> 69
    }
    // The mask cycles every 7 characters and is combined with the seed, so index 0 here uses 105
    // xor 32 = 73. Applying the same xor twice restores a character.
    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
  }
  return String(chars).intern()
}

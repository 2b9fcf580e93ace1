/*
 * A TimerTask that limits how often a performance report goes out. Each run compares the current
 * time with lastCheck plus five minutes. Only once that due time has been reached does it call
 * sampleMemory, send one event under the performance group id with messages[0], and move lastCheck
 * forward.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class PerformanceReportTask(private val telemetryService: TelemetryService) : TimerTask() {
  private companion object {
    @JvmStatic
    val messages = unpack("", 9, 98).toTypedArray()
  }

  override fun run() {
    // 5 * 60 * 1000L is 300000 ms. If lastCheck is t, every run before t + 300000 ms does nothing.
    val dueTime = telemetryService.lastCheck.plusMillis(5 * 60 * 1000L)
    if (Instant.now() >= dueTime) {
      telemetryService.sampleMemory()
      telemetryService.sendEvent(PerformanceEventGroup.PERFORMANCE_GROUP.groupId(), messages[0])
      // This takes a fresh Instant.now() after the send rather than the one compared above, so the
      // time spent sampling and sending pushes the next due time later.
      telemetryService.lastCheck = Instant.now()
    }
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
    // Only a chunk of length 1 is xored with 0x51 here.
    chars[0] = (chars[0].code xor 0x51).toChar()
  }
  return chars
}

private fun unmask(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 65
      1 -> 4
      2 -> 57
      3 -> 29
      4 -> 10
      5 -> 69
      else -> 81
    }
    // Index 0 uses seed 98 xor 65 = 35, and the pattern repeats every 7 characters.
    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
  }
  return String(chars).intern()
}

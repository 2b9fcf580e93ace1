/*
 * A TimerTask that reads ControlFlags.current(), passes messages[0] to W7.i.b, and starts an
 * update check in the SCHEDULED_UPDATE phase through serviceHub.fileOps only when
 * PlatformPaths.rInstance.isUnrestricted() is true. messages[1] goes to W7.i.b when that check is
 * false, or when it is true but the flags read at the start were null. Each run that completes
 * sets serviceHub.isAutoUpdate to true.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import org.tinylog.a.W7

class ScheduledUpdateTask(private val serviceHub: ServiceHub) : TimerTask() {
  private companion object {
    @JvmStatic
    val messages = unpack("", 31, 86).toTypedArray()
  }

  override fun run() {
    // Flags are read before the update check starts, so the later null test sees their state from
    // before the check.
    val flags = ControlFlags.current()
    W7.i.b(messages[0])
    if (PlatformPaths.rInstance.isUnrestricted()) {
      val fileOps = serviceHub.fileOps
      fileOps.startUpdateCheck(DownloadPhase.SCHEDULED_UPDATE)
      if (flags == null) {
        W7.i.b(messages[1])
      }
    } else {
      W7.i.b(messages[1])
    }
    // This runs after either branch. If startUpdateCheck throws, it is not reached.
    serviceHub.isAutoUpdate = true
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
    // Only single-character chunks get this xor with 0x60.
    chars[0] = (chars[0].code xor 0x60).toChar()
  }
  return chars
}

private fun unmask(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 43
      1 -> 98
      2 -> 65
      3 -> 86
      4 -> 125
      5 -> 53
      else -> 96
    }
    // Index 0 uses seed 86 xor 43 = 125, repeating every 7 characters.
    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
  }
  return String(chars).intern()
}

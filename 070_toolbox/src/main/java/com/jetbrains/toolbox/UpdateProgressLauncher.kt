/*
 * Starts a model check as an indeterminate progress task whose body is lockedTask, so the lock and
 * the pending-task reset apply. The task label comes from a string table that is decoded once, on
 * first use, with this file's own keys.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal suspend fun ModelCheckScheduler.launchUpdateProgress(
  scope: CoroutineScope,
) {
  taskRunner.addTask(i18n.tr(UpdateProgressStrings.strings[2]), mode = ProgressMode.INDETERMINATE) { progress ->
    lockedTask(progress)
  }
}

private object UpdateProgressStrings {
  val strings: Array<String>

  init {
    val decoded = ArrayList<String>(4)
    for (part in splitBlob("", 20)) {
      decoded.add(decodeString(1, decodeKey(part)))
    }
    for (part in splitBlob("", 9)) {
      decoded.add(decodeString(88, decodeKey(part)))
    }
    strings = decoded.toTypedArray()
  }

  // Each segment after the first is preceded by one char holding its length.
  private fun splitBlob(blob: String, firstLength: Int): List<String> {
    val parts = ArrayList<String>()
    var length = firstLength
    var start = 0
    while (true) {
      parts.add(blob.substring(start, start + length))
      start += length
      if (start >= blob.length) break
      length = blob[start].code
      start++
    }
    return parts
  }

  private fun decodeKey(key: String): CharArray {
    return key.toCharArray().apply {
      // Only a one-char segment has its char flipped with a fixed value before the keyed pass.
      if (size < 2) {
        this[0] = (this[0].code xor 0x70).toChar()
      }
    }
  }

  // Keyed XOR over a seven-value cycle.
  private fun decodeString(key: Int, encodedChars: CharArray): String {
    // Each char is XORed with the key and a value chosen by its index mod 7, so index 8 uses 46.
    for (i in encodedChars.indices) {
      encodedChars[i] = (encodedChars[i].code xor (key xor when (i % 7) {
        0 -> 120
        1 -> 46
        2 -> 104
        3 -> 39
        4 -> 16
        5 -> 117
        else -> 112
      })).toChar()
    }
    return String(encodedChars).intern()
  }
}

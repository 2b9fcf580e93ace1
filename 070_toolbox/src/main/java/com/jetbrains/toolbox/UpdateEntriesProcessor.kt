/*
 * Runs an update pass for a given reason. A self-update may run first, and the model check is
 * shown as a progress task. Reasons other than a user request or a shown window hand off to the
 * next scheduled run. The display-string table is built once, on first use, from length-prefixed
 * segments passed through a keyed XOR.
 */
package com.jetbrains.toolbox

internal suspend fun ModelCheckScheduler.processEntries(
  reason: UpdateReason,
) {
  if (updater.isEnabled() && settings.get().updates().isEnabled()) {
    // Only a user request or a shown window goes on. Any other reason reschedules and returns, so
    // the model check below is skipped too.
    if (reason != UpdateReason.USER_REQUEST && reason != UpdateReason.WINDOW_SHOWN) {
      scheduleNext()
      return
    }
    if (shouldUpdate()) {
      updater.update(true)
    }
  }
  val model = updateStorage.getModel()
  val localEntries = model.entries
  // Each local entry starts a full check of the whole model, and with none, no check runs.
  for (entry in localEntries) {
    if (entry.isLocalEntry()) {
      if (reason != UpdateReason.USER_REQUEST && reason != UpdateReason.WINDOW_SHOWN) {
        scheduleNext()
        return
      }
      val progress = taskRunner.addTask(i18n.tr(UpdateEntriesStrings.strings[3]), ProgressMode.NORMAL)
      checkModels(model, progress)
      progress.complete()
    }
  }
}

private object UpdateEntriesStrings {
  val strings: Array<String>

  init {
    val decoded = ArrayList<String>(4)
    for (part in splitBlob("", 20)) {
      decoded.add(decodeString(3, decodeKey(part)))
    }
    for (part in splitBlob("", 10)) {
      decoded.add(decodeString(40, decodeKey(part)))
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
      // The length char is read by its code, so one segment holds at most 65535 chars.
      length = blob[start].code
      start++
    }
    return parts
  }

  private fun decodeKey(key: String): CharArray {
    return key.toCharArray().apply {
      if (size < 2) {
        this[0] = (this[0].code xor 0x35).toChar()
      }
    }
  }

  // Keyed XOR over a seven-value cycle.
  private fun decodeString(key: Int, encodedChars: CharArray): String {
    for (i in encodedChars.indices) {
      encodedChars[i] = (encodedChars[i].code xor (key xor when (i % 7) {
        0 -> 12
        1 -> 40
        2 -> 55
        3 -> 105
        4 -> 87
        5 -> 17
        else -> 53
      })).toChar()
    }
    return String(encodedChars).intern()
  }
}

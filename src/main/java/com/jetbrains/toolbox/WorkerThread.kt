/*
 * Runs suspending work on the default coroutine dispatcher and logs any failure as a warning,
 * using a message decoded once when the object first loads.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

object WorkerThread {

  // Encoded strings are read from a blob of length-prefixed segments.
  private val logStrings: Array<String> = run {
    val strings = Array(2) { "" }
    var count = 0
    val blob = ""
    val blobLength = blob.length
    var segmentLength = 47
    // Starting at -1 makes the first increment land on 0 for the first segment, whose length is
    // fixed at 47; later increments skip each length character.
    var pos = -1
    while (true) {
      pos++
      strings[count++] = decodeString(61, prepareChars(blob.substring(pos, pos + segmentLength)))
      pos += segmentLength
      if (pos >= blobLength) {
        break
      }
      segmentLength = blob[pos].code
    }
    strings
  }

  fun runInThread(block: suspend () -> Unit) {
    // GlobalScope ties the job to no caller, so this returns at once without waiting.
    GlobalScope.launch(Dispatchers.Default) {
      try {
        block()
      }
      catch (e: Throwable) {
        Logger.warn(e, logStrings[1])
      }
    }
  }

  private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x42).toChar()
    }
    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // Masks repeat every seven positions.
      val mask = when (index % 7) {
        0 -> 45
        1 -> 54
        2 -> 121
        3 -> 61
        4 -> 72
        5 -> 105
        else -> 66
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}

/*
 * Shows macOS notifications by building a native notification object through the Foundation
 * interop and handing it to the notification center. Class and selector names come from a string
 * table decoded once when the companion object initializes, and showNotification reads them by
 * fixed position. Info and error messages take the same path, while progress and count callbacks
 * do nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation
import com.jetbrains.toolbox.model.Version

class MacNotificationSender : Notifier {

  companion object {

    /**
     * Filled once on first use of the companion, so each index used in showNotification depends on
     * the order decodeStrings writes entries.
     */
    private val strings: Array<String> = decodeStrings()

      // Builds the string table from two encoded segments, each made of length-prefixed chunks
      @Suppress("UNCHECKED_CAST")
      private fun decodeStrings(): Array<String> {
          // Twelve slots, and the unchecked cast at the end assumes every slot was written.
          val strings = arrayOfNulls<String>(12)
          var strIdx = 0
          var base = ""
          var mod = base.length
          var decodeCount = 3
          var decodeStartIdx = -1
          outer@ while (true) {
              var magic = 116
              decodeStartIdx++
              var chunk = base.substring(decodeStartIdx, decodeStartIdx + decodeCount)
              var segment = -1
              while (true) {
                  val data = chunk.toCharArray()
                  // Single-character chunks get an extra XOR before the shared decoding.
                  if (data.size < 2) data[0] = ((data[0].code) xor 0x46).toChar()
                  val decode = decodeString(magic, data)
                  strings[strIdx++] = decode
                  decodeStartIdx += decodeCount
                  // A segment value of 0 marks the second segment, and running past its end ends
                  // decoding.
                  if (segment == 0) {
                      if (decodeStartIdx < mod) {
                          decodeCount = base[decodeStartIdx].code
                      } else {
                          break@outer
                      }
                  } else {
                      if (decodeStartIdx < mod) {
                          decodeCount = base[decodeStartIdx].code
                          continue@outer
                      }
                      // After the first segment runs out, decoding moves to the second segment
                      // with magic 70 and an initial chunk length of 8.
                      base = ""
                      mod = base.length
                      decodeCount = 8
                      decodeStartIdx = -1
                  }
                  magic = 70
                  decodeStartIdx++
                  chunk = base.substring(decodeStartIdx, decodeStartIdx + decodeCount)
                  segment = 0
              }
          }
          return strings as Array<String>
      }

    /**
     * XORs each character in place with a key that repeats every 7 positions, mixed with magic, so
     * index 8 uses the same key as index 1.
     */
    private fun decodeString(magic: Int, data: CharArray): String {
        var xor: Int
        for ((idx, char) in data.withIndex()) {
            xor = when (idx % 7) {
                0 -> 106; 1 -> 95; 2 -> 46; 3 -> 9; 4 -> 39; 5 -> 88
                else -> 70
            } xor magic
            data[idx] = ((char.code) xor xor).toChar()
        }
        return String(data).intern()
    }
  }

  private fun showNotification(text: String) {
    val nsNotification = Foundation.invoke(Foundation.getClass(strings[6]), strings[0])
    // This property is set only when the running version is older than the version held in slot 1.
    if (Settings.instance.currentVersion() < Version(strings[1])) {
      Foundation.invoke(nsNotification, strings[5], Foundation.nsString(strings[2]))
    }
    Foundation.invoke(nsNotification, strings[3], Foundation.nsString(text.replace("", strings[11])))
    val nsNotificationCenterClass = Foundation.getClass(strings[9])
    val nsNotificationCenter = Foundation.invoke(nsNotificationCenterClass, strings[4])
    // The notification is delivered before the final call on it at slot 7.
    Foundation.invoke(nsNotificationCenter, strings[8], nsNotification)
    Foundation.invoke(nsNotification, strings[7])
  }

  override suspend fun notifyInfo(message: String) {
    showNotification(message)
  }

  override suspend fun notifyError(message: String) {
    showNotification(message)
  }

  /**
   * Progress and count updates never produce a notification.
   */
  override fun onProgress(progress: ReleaseInfo) = Unit
  override fun onCount(count: Long) = Unit

}

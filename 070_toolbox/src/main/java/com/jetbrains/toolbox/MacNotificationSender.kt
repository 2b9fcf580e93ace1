/*
 * Shows each posted message or alert as a notification built through Foundation runtime calls,
 * with every class and selector name taken from a string table that the companion object builds
 * once. postMessage and postAlert share the same path through showNotification. Count and progress
 * reports are accepted but have no effect.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation
import com.jetbrains.toolbox.interop.ID
import com.jetbrains.toolbox.model.Version

class MacNotificationSender : Notifier {
  override suspend fun postMessage(message: String) {
    showNotification(message)
  }

  override suspend fun postAlert(message: String) {
    showNotification(message)
  }

  override fun reportCount(count: Long) {
  }

  override fun reportProgress(progress: NodeInfo) {
  }

  private fun showNotification(text: String) {
    val notification: ID = Foundation.invoke(Foundation.getClass(strings[8]), strings[2])
    // The extra call before the text is set happens only when the running OS version is below the
    // version parsed from the table.
    if (SystemInfo.getOSVersion() < Version(strings[9])) {
      Foundation.invoke(notification, strings[5], Foundation.nsString(strings[6]))
    }
    Foundation.invoke(notification, strings[11], Foundation.nsString(text.replace("", strings[10])))
    // The notification goes to an object obtained from a second class lookup before the last call
    // on the notification itself.
    Foundation.invoke(Foundation.invoke(Foundation.getClass(strings[0]), strings[1]), strings[3], notification)
    Foundation.invoke(notification, strings[7])
  }

  private companion object {
    // String table, stored encoded and decoded once when the class is loaded
    private val strings: Array<String> = decodeStrings()

    /**
     * Fills the 12-entry table chunk by chunk. The first chunk's length is preset, and every later
     * chunk's length is the character just before it. Once the first data segment runs out, a
     * second segment is read with its own key and starting length, and then the loop stops.
     */
    private fun decodeStrings(): Array<String> {
      val table = Array(12) { "" }
      var index = 0
      var data = ""
      var length = data.length
      var count = 24
      var pos = -1
      var key = 32
      var lastPart = false
      while (true) {
        pos++
        table[index++] = decipherString(key, toXorChars(data.substring(pos, pos + count)))
        pos += count
        if (pos < length) {
          count = data[pos].code
          continue
        }
        if (lastPart) break
        data = ""
        length = data.length
        count = 2
        pos = -1
        key = 114
        lastPart = true
      }
      return table
    }

    private fun toXorChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Only single-character chunks get this extra XOR with 0x25, on top of the regular
      // deciphering.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x25).toChar()
      }
      return chars
    }

    private fun decipherString(key: Int, xorChars: CharArray): String {
      for (i in xorChars.indices) {
        val mask = when (i % 7) {
          0 -> 23
          1 -> 64
          2 -> 70
          3 -> 127
          4 -> 2
          5 -> 61
          else -> 37
        }
        // Each character is XORed with the key combined with a mask chosen by its position modulo
        // 7, so the masks repeat every seven characters; for index 8 the mask is 64.
        xorChars[i] = (xorChars[i].code xor (key xor mask)).toChar()
      }
      return String(xorChars).intern()
    }
  }
}

/*
 * Implements ToolboxLogger by sending everything over the D-Bus session bus. The text calls
 * logDebug and logWarning show a desktop popup through the remote Notifications object. The metric
 * calls logDuration and logEvent pack key/value pairs into a broadcast DBusSignal. Every key, bus
 * name, path and label comes from the strings table, which is decoded once when the companion
 * initializes. The last popup id is the only mutable state, and it ties successive popups
 * together.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.Za.ZVk

class NotificationSender: ToolboxLogger {
  /**
   * Starts at 0. After each successful Notify it holds the id that call returned.
   */
  private var lastNotificationId = UInt32(0)

  override fun logDebug(message: String) {
    // The summary is the reporter's name, whereas logWarning uses a fixed label.
    showNotification(ToolboxLogger.DEFAULT.name, LocalAppHandler.reporter.name, message)
  }

  override fun logWarning(message: String) {
    showNotification(ToolboxLogger.DEFAULT.name, strings[0], message)
  }

  /**
   * The flag is true only for positive durations. For example, 0 sends false together with the
   * value 0.
   */
  override fun logDuration(durationMs: Long) {
    val data = arrayOf<Pair<String, Any>>(
      strings[16] to (durationMs > 0),
      strings[3] to durationMs
    )

    sendSignal(*data)
  }

  /**
   * Sends a completion flag and, when the sizes make sense, the fraction of the expected size that
   * was reached.
   */
  override fun logEvent(retryInfo: PackageInfo) {
    val expectedSize = retryInfo.lastModified
    val actualSize = retryInfo.size
    val status = retryInfo.status

    // For example, lastModified 200 and size 50 gives validSize true and a ratio of 0.25. A size
    // of 300, or lastModified 0, gives false and no ratio entry.
    val validSize = expectedSize > 0L && actualSize <= expectedSize
    var data = arrayOf<Pair<String, Any>>(
      strings[11] to (validSize && status == DownloadStatus.NORMAL)
    )

    if (validSize) {
      data += strings[2] to (actualSize / expectedSize.toDouble())
    }

    sendSignal(*data)
  }

  /**
   * All failures, including a missing session bus, are logged with the prefix and swallowed, so
   * callers never see an exception.
   */
  private fun sendSignal(vararg data: Pair<String, Any>) {
    val tracePrefix = strings[6]
    try {
      val connection = getSessionBus()
      val map = hashMapOf<String, Any>()

      // If two pairs share a key, the later pair wins.
      map.putAll(data)
      val signal = DBusSignal(
        null,
        "",
        strings[18],
        strings[14],
        strings[8],
        strings[7],
        map
      )
      connection.sendSignal(signal)
    }
    catch (t: Throwable) {
      ZVk.Zd.Zc(t, tracePrefix + t.message)
    }
  }

  private fun getSessionBus(): DBusConnection {
    // A connection is requested on every send, and nothing in this class closes it.
    return DBusConnection.getConnection(DBusConnection.SESSION)
  }

  private fun showNotification(appName: String, summary: String, body: String) {
    val tracePrefix = strings[4]
    try {
      val connection = getSessionBus()
      val notifications: INotifications = connection.getRemoteObject(
        strings[13],
        strings[5],
        INotifications::class.java
      ) as INotifications

      // The second argument is the id from the previous popup. Under the Desktop Notifications
      // spec, a nonzero id replaces that popup instead of adding a new one. The popup expires
      // after 5000 ms.
      val id = notifications.Notify(
        appName,
        lastNotificationId,
        summary,
        appName,
        body,
        emptyList(),
        mapOf(strings[12] to Variant(strings[1])),
        5000
      )

      // This is only stored if Notify returned, so a failed call keeps the previous id.
      lastNotificationId = id
    }
    catch (t: Throwable) {
      ZVk.Zd.Zc(t, tracePrefix + t.message)
    }
  }

  companion object {
    @JvmStatic
    private fun decodeString(k: Int, buffer: CharArray?): String {
      // A null buffer throws here. The buffer is rewritten in place and then interned.
      val length = buffer!!.size
      var index = 0
      while (true) {
        if (length <= index) {
          return String(buffer).intern()
        }
        val test: Char = buffer[index]
        // Each char is XORed with k XOR a value that cycles every 7 positions. For example, k 54
        // at index 0 gives a mask of 54 xor 47 = 25, and index 7 reuses the same mask.
        buffer[index] = (test.toInt().xor(k xor (when ((index % 7)) {
          0 -> 47
          1 -> 36
          2 -> 31
          3 -> 96
          4 -> 30
          5 -> 2
          else -> 40
        }))).toChar()
        index++
      }
    }

    @JvmStatic
    private fun toXoredChars(input: String): CharArray {
      val buf = input.toCharArray()
      // Only single-char chunks get this extra XOR with 40. Longer chunks pass through unchanged.
      if (buf.size < 2) {
        buf[0] = buf[0].toInt().xor(40).toChar()
      }

      return buf
    }

    /**
     * This holds 19 entries, so every strings[n] used above must have n below 19.
     */
    private val strings = decodeStringTable()

    @Suppress("UNCHECKED_CAST")
    private fun decodeStringTable(): Array<String> {
      val result = arrayOfNulls<String>(19)
      val source = arrayOf("", "")
      // Length of the first chunk and key of each source; later chunks are prefixed by their length
      val firstLengths = intArrayOf(5, 50)
      val keys = intArrayOf(54, 116)
      // This counter is shared across both sources, so the second source's entries follow the
      // first's.
      var resultIndex = 0
      for ((sourceIndex, encoded) in source.withIndex()) {
        var index = 0
        var k1 = firstLengths[sourceIndex]
        val k2 = keys[sourceIndex]

        while (true) {
          // Takes k1 chars starting at index. After this chunk, index points at a length char,
          // unless the source is exhausted.
          val str = encoded.substring(index, index + k1)
          val char = toXoredChars(str)
          val decoded = decodeString(k2, char)
          result[resultIndex++] = decoded
          index += k1
          if (index >= encoded.length) {
            break
          }

          // The char's code is the length of the next chunk. The post-increment skips over the
          // length char itself.
          k1 = encoded[index++].toInt()
        }
      }

      // The unchecked cast relies on the chunks filling all 19 slots.
      return result as Array<String>
    }
  }
}

/*
 * Implements Notifier over the D-Bus session bus. Text messages become calls to a remote
 * notifications interface, and byte counts and progress records become broadcast signals that
 * carry a map of named values. Each call fetches the session connection again, and every D-Bus
 * failure is caught and logged rather than thrown. The only state kept between calls is the id of
 * the last notification, which is handed back in the next Notify call.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.a.W7

/**
 * Sends desktop notifications and progress signals over D-Bus.
 */
class DBusNotifier : Notifier {

  /**
   * Both notification methods pass EVENT_GROUP first and differ only in the app argument: this one
   * uses BroadcastLogHandler.appName, and showMessage uses a fixed table string.
   */
  override
  fun showNotification(message: String) =
      sendNotification(EVENT_GROUP, BroadcastLogHandler.appName, message)

  override
  fun showMessage(message: String) =
      sendNotification(EVENT_GROUP, strings[8], message)

  override
  fun sendBytes(receivedBytes: Long) {
    // The boolean entry is true only for a positive count, so a count of 0 or less still sends the
    // raw number but with the flag false.
    emitSignal(
        strings[17] to (receivedBytes > 0),
        strings[2] to receivedBytes
    )
  }

  override
  fun sendProgress(event: LogRecord) {
    val maxProgress = event.getLimit()
    val currentProgress = event.getProgress()
    val progressType = event.getProgressType()

    // Progress is valid only with a positive limit and progress not above it: a limit of 0 never
    // reaches the division below, and 150 of 100 is rejected.
    val isValid = maxProgress > 0 && currentProgress <= maxProgress
    // The first flag is always sent and is true only for valid NORMAL progress, so other progress
    // types still emit a signal, with the flag false.
    val args = mutableListOf<Pair<String, Any>>(
        strings[12] to (isValid && progressType == ProgressType.NORMAL)
    )

    if (isValid) {
      // The fraction is at most 1.0; for example, 30 of 120 gives 0.25. It is left out entirely
      // for invalid input.
      args += strings[10] to (currentProgress.toDouble() / maxProgress)
    }

    emitSignal(*args.toTypedArray())
  }

  private
  fun getConnection() = DBusConnection.getConnection(DBusConnection.SESSION)

  private
  /**
   * Starts at 0 and is replaced by each id that Notify returns; a failed send leaves it unchanged.
   */
  var lastNotificationId: UInt32 = UInt32(0)

  private
  fun sendNotification(replacesId: String, app: String, message: String) {
    val action = strings[14]
    try {
      val connection = getConnection()
      val iface = connection.getRemoteObject(
          strings[6],
          strings[11],
          INotifications::class.java
      )

      lastNotificationId = iface.Notify(
          replacesId,
          lastNotificationId,
          app,
          replacesId,
          message,   // body
          emptyList(), // actions
          mapOf(strings[18] to Variant(strings[16])), // hints
          5000       // timeout
      )
    } catch (e: Throwable) {
      // The error is logged with a table prefix and not rethrown, so a D-Bus error only loses this
      // notification.
      W7.i.d(e, action + e.message)
    }
  }

  private
  fun emitSignal(vararg args: Pair<String, Any>) {
    val action = strings[15]

    try {
      val connection = getConnection()

      // The args map is sent as a single signal argument after a fixed table string; with a
      // repeated key, the last value wins.
      connection.sendSignal(
          DBusSignal(
              null,
              "",
              strings[1],
              strings[13],
              strings[9],
              *arrayOf<Any>(
                  strings[4], hashMapOf(*args)
              )
          )
      )
    } catch (e: Throwable) {
      W7.i.d(e, action + e.message)
    }
  }

  companion object {
    private
    val strings: Array<String>

    // The string table is packed into two literals, each read in length-prefixed chunks with its own key.
    init {
      val table = arrayOfNulls<String>(19)
      var index = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 7
      var key = 5
      var offset = -1
      var secondPart = false
      while (true) {
        offset++
        table[index++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < packedLength) {
          // The char right after a chunk holds the next chunk's length as its code value, and
          // offset++ at the loop top then skips that char.
          chunkLength = packed[offset].toInt()
          continue
        }
        // When the first literal runs out, the loop switches once to the second, with its own
        // length and key; running out again ends it.
        if (secondPart) break
        packed = ""
        packedLength = packed.length
        chunkLength = 13
        key = 21
        offset = -1
        secondPart = true
      }
      strings = table as Array<String>
    }

    private
    fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      // Single-char chunks get an extra XOR with 0x46 before the shared decode step.
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x46).toChar()
      }
      return chars
    }

    private
    fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Each char is XORed with key xor a mask picked by position mod 7; for example, position 8
        // with key 5 uses 5 xor 82 = 87.
        val mask = when (i % 7) {
          0 -> 54
          1 -> 82
          2 -> 91
          3 -> 107
          4 -> 32
          5 -> 29
          else -> 70
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

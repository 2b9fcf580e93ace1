/*
 * Implements Notifier over the D-Bus session bus: text messages become desktop notifications
 * through a remote INotifications object, and progress becomes DBusSignal broadcasts carrying a
 * string-keyed map. Each call opens the session connection on demand and catches any exception,
 * passing it to W7.i.d, so callers never see a failure. notificationId is the only state kept
 * between calls.
 */
package com.jetbrains.toolbox

import java.util.HashMap

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.a.W7

class DbusNotifier : Notifier {
  override fun notify(message: String) {
    showNotification(Notifier.Defaults.getTitle(), PackageInstallHandler.getSummary(), message)

  }

  override fun notifyError(message: String) {
    strings[4].let { showNotification(Notifier.Defaults.getTitle(), it, message) }
  }

  /**
   * Sends a flag that is true only for positive progress, plus the raw value, so a progress of 0
   * sends false and 0.
   */
  override fun reportValue(progress: Long) {
    sendSignal(
      strings[11] to (progress > 0),
      strings[10] to progress,
    )
  }

  override fun reportStats(progress: ProgressState) {
    val total = progress.getTotal()
    val done = progress.getDone()

    val updateState = progress.getStatus()

    // Stats count only when total is positive and done does not exceed it, so a total of 0 never
    // reaches the division; done 1 of total 4 adds 0.25 and sets the flag if the status is NORMAL.
    val hasStats = total > 0 && done <= total
    var pairs = arrayOf<Pair<String, Any>>(
      strings[7] to (hasStats && updateState == ProgressKind.NORMAL)
    )
    if (hasStats) {
      pairs += strings[14] to (done.toDouble() / total.toDouble())
    }
    sendSignal(*pairs)
  }


  private fun sendSignal(vararg data: Pair<String, Any>) {
    runCatching {
      val connection = getConnection()
      val values = HashMap<String, Any>()
      values.putAll(data)
      val signal = DBusSignal(
        null,
        "",
        strings[18], strings[15], strings[12],
        strings[17],
        values
      )
      connection.sendSignal(signal)
    }.onFailure { e -> W7.i.d(e, strings[5] + e.message) }
  }

  private fun getConnection(): DBusConnection {
    return DBusConnection.getConnection(DBusConnection.SESSION)
  }

  private var notificationId = UInt32(0L)

  private fun showNotification(title: String, summary: String, message: String) {
    runCatching {
      // Notify returns the server's id, which is stored and passed back on the next call so
      // successive notifications are linked; the first call passes 0.
      notificationId = getConnection().getRemoteObject(
        strings[2],
        strings[8],
        INotifications::class.java
      ).Notify(
        title,
        notificationId,
        summary,
        title,
        message,
        emptyList(),
        mapOf(strings[1] to Variant(strings[0])),
        5000
      )

    }.onFailure { e ->
      W7.i.d(e, strings[6] + e.message)
    }
  }

  companion object {
    // Strings are stored masked in length-prefixed blobs and decoded once at class load.
    private val strings: Array<String> = run {
      val decoded = arrayOfNulls<String>(19)
      var count = 0
      var blob = ""
      var length = blob.length
      var size = '\u0019'.code
      var seed = 71
      var pos = -1
      var lastBlob = false
      // Reads length-prefixed segments: size gives the first length, each later length is the
      // character after a segment, and at a blob's end the loop switches once to the second blob
      // with its own size and seed.
      while (true) {
        pos++
        decoded[count++] = decode(seed, unmask(blob.substring(pos, pos + size)))
        pos += size
        if (pos < length) {
          size = blob[pos].code
          continue
        }
        if (lastBlob) break
        lastBlob = true
        blob = ""
        length = blob.length
        size = '\''.code
        seed = 40
        pos = -1
      }
      @Suppress("UNCHECKED_CAST")
      decoded as Array<String>
    }

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x39).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 49
          1 -> 10
          2 -> 34
          3 -> 14
          4 -> 87
          5 -> 76
          else -> 57
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

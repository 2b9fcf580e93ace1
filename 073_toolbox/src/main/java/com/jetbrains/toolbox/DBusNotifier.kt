/*
 * Reports messages and progress to the Linux desktop over the D-Bus session bus. Text messages go
 * to a remote notifications object, and each call passes the id returned by the previous one so
 * the new notification replaces the old one. Progress and count updates go out instead as a signal
 * that carries a property map. Every send catches and logs any failure, so callers never see an
 * exception, and all constant strings come from a table the companion builds once.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.VI
import org.tinylog.b.VX

class DBusNotifier : ProgressNotifier {
  override suspend fun showInfo(message: String) {
    sendNotification(ProgressNotifier.appId, Icons.getICON(), message)
  }

  override suspend fun showWarning(message: String) {
    sendNotification(ProgressNotifier.appId, strings[0], message)
  }

  /**
   * Total comes from timestamp and done from sizeBytes. The bar is shown only in NORMAL mode with
   * a positive total that done does not exceed, and the fraction is added only when it can be
   * computed. For example, total 200 and done 50 send 0.25, while total 0 sends only the hidden
   * flag.
   */
  override fun updateProgress(progress: BuildInfo) {
    val total: Long = progress.timestamp
    val current: Long = progress.sizeBytes
    val phase: ProgressMode = progress.type
    val canCalculate = total > 0 && current <= total
    var props = arrayOf<Pair<String, Any>>(
      strings[9] to (canCalculate && phase == ProgressMode.NORMAL)
    )
    if (canCalculate) {
      props += strings[10] to current.toDouble() / total
    }
    sendSignal(*props)
  }

  /**
   * The flag is true only for a positive count, so 0 or a negative count clears it while the raw
   * count is still sent.
   */
  override fun setCount(count: Long) {
    sendSignal(
      strings[4] to (count > 0),
      strings[12] to count
    )
  }

  /**
   * All pairs go into one map, so a later duplicate key overwrites an earlier one. Catching
   * Throwable means a missing or failed bus is only logged.
   */
  private fun sendSignal(vararg props: Pair<String, Any>) {
    try {
      val con = sessionBus
      val signal = DBusSignal(
        null,
        "",
        strings[17],
        strings[11],
        strings[16],
        strings[3],
        HashMap<String, Any>().apply { putAll(props) }
      )
      con.sendSignal(signal)
    } catch (e: Throwable) {
      VX.j.d(e, strings[15] + e.message)
    }
  }

  private val sessionBus: DBusConnection
    get() {
      // 1 selects the session bus
      return DBusConnection.getConnection(1)
    }

  private fun sendNotification(title: String, icon: String, message: String) {
    try {
      try {
        // The id saved from the last Notify call makes the server replace that notification rather
        // than stack a new one.
        val replaces_id: UInt32 = lastNotificationId
        val obj: DBusInterface = sessionBus.getRemoteObject(strings[7], strings[2], INotifications::class.java)
        val notifications = obj as INotifications
        val actions = emptyList<String>()
        val hints = mapOf(strings[14] to Variant(strings[13]))
        // The timeout is in milliseconds, so the notification lasts five seconds.
        val expire_timeout = 5000
        lastNotificationId = notifications.Notify(title, replaces_id, icon, title, message, actions, hints, expire_timeout)
      } catch (e: Throwable) {
        VI.a(e, strings[8] + e.message)
      }
    } catch (e: Throwable) {
      VX.j.d(e, strings[6] + e.message)
    }
  }

  /**
   * Zero until the first Notify returns, so the first notification replaces nothing.
   */
  private var lastNotificationId: UInt32 = UInt32(0L)

  companion object {
    // Decodes the packed string table: two encoded blocks, each read in length-prefixed chunks with its own key.
    private val strings: Array<String> = run {
      val size = 18
      val table = arrayOfNulls<String>(size)
      val key = ""
      var value = key.toCharArray()
      var index = value.size
      var stringIndex = 0
      var chunkLength = 5
      var chunkOffset = -1
      var tableIndex = 0
      do {
        val limit: Int = when (tableIndex) {
          0 -> 51
          else -> 102
        }
        // The offset starts at -1, so this step lands on 0 for the first chunk and later skips the
        // length character that precedes each chunk.
        chunkOffset++
        val xorString: CharArray = value.concatToString(chunkOffset, chunkOffset + chunkLength).toCharArray()
        // A one-character chunk gets an extra XOR before the per-position pass.
        if (xorString.size < 2) {
          xorString[0] = (xorString[0].toInt() xor 0x32).toChar()
        }
        for (i in xorString.indices) {
          val xorPart: Int = xorString[i].toInt()
          // The key repeats every seven positions and is combined with the current block's limit
          // value.
          val xorCode = when (i % 7) {
            0 -> 75
            1 -> 109
            2 -> 113
            3 -> 55
            4 -> 59
            5 -> 80
            else -> 50
          }
          xorString[i] = (xorPart xor (limit xor xorCode)).toChar()
        }
        table[stringIndex++] = xorString.concatToString().intern()
        chunkOffset += chunkLength
        // The character after a chunk gives the next chunk's length; when the first block runs
        // out, decoding moves to the second block with an initial length of 6, and after that it
        // stops.
        if (chunkOffset < index) {
          chunkLength = value[chunkOffset].toInt()
        } else if (tableIndex == 0) {
          tableIndex = 1
          value = "".toCharArray()
          index = value.size
          chunkLength = 6
          chunkOffset = -1
        } else break
      } while (true)
      // Throws if fewer than 18 entries were filled.
      table.requireNoNulls()
    }
  }
}

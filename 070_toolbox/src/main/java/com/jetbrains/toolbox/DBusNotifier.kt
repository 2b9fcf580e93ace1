/*
 * Sends desktop notifications and launcher state signals over the D-Bus session bus. Info and
 * warning messages go through showNotification, which calls Notify on a remote notifications
 * object and keeps the returned id so the next notification passes it back. Unread counts and task
 * progress become property maps that sendSignal wraps in a DBusSignal. Each D-Bus path catches
 * Throwable and logs it, so failures never reach callers. Interface, object and property names
 * come from a string table that the companion decodes once when the class is initialized.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.WA
import org.tinylog.kotlin.Logger

/**
 * Shows desktop notifications and reports launcher progress over D-Bus.
 */
class DBusNotifier : Notifier {
    companion object {
        /**
         * Holds 18 decoded entries looked up by fixed index throughout the class, so the order of
         * entries is what gives each index its meaning.
         */
        private val strings: Array<String>

        init {
            // The string table is stored in two parts, each a run of length-prefixed chunks
            val decoded = arrayOfNulls<String>(18)
            var index = 0
            var encoded = ""
            var length = "".length
            var chunkLength = 24
            var offset = -1
            var key = 26
            var secondPart = false
            // Each pass decodes one chunk starting just after offset, and the character at the
            // chunk's end gives the next chunk's length. When the first part runs out, the loop
            // resets the text, length, chunk length, offset and key once for the second part, then
            // stops when that part runs out too.
            while (true) {
                offset++
                decoded[index++] = decode(key, toChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                encoded = ""
                length = "".length
                chunkLength = 13
                offset = -1
                key = 80
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR with 0x6a before decode applies
                // the position mask.
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            var i = 0
            val length = chars.size
            while (length > i) {
                // Each character is XORed with key combined with a table value picked by its
                // position modulo 7, so characters 0, 7, 14 and so on share one mask.
                chars[i] = ((chars[i].code xor (key xor when (i % 7) {
                    0 -> 64
                    1 -> 45
                    2 -> 111
                    3 -> 63
                    4 -> 58
                    5 -> 94
                    else -> 106
                })).toChar())
                i++
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    // Id of the last shown notification, passed back to Notify on the next call
    private var lastNotificationId: UInt32 = UInt32(0)

    override suspend fun notifyInfo(message: String) {
        // The icon name comes from DesktopEntryChannel, while the tag becomes both application
        // name and summary in showNotification.
        showNotification(
            NotifierFactory.getTag(),
            DesktopEntryChannel.getIconName(),
            message
        )
    }

    override suspend fun notifyWarning(message: String) {
        // Differs from notifyInfo only in taking its icon from the string table.
        showNotification(
            NotifierFactory.getTag(),
            DBusNotifier.strings[6],
            message
        )
    }

    override fun setUnreadCount(count: Long) {
        // Sends a flag that is true only for a positive count together with the count itself, so 0
        // yields false and 0, and 3 yields true and 3.
        val properties = listOf(
            DBusNotifier.strings[7] to (count > 0),
            DBusNotifier.strings[1] to count
        )
        sendSignal(*properties.toTypedArray())
    }

    override fun updateProgress(progress: NodeInfo) {
        val maxValue = progress.getEndTime()
        val curValue = progress.getStartTime()
        val isInProgress = progress.getStatus()
        // Progress counts only for a positive maximum with the current value not past it: start 30
        // and end 120 send the flag plus a fraction of 0.25, while an end of 0 sends only a false
        // flag and skips the division.
        val hasProgress = maxValue > 0 && curValue <= maxValue
        val properties = mutableListOf<Pair<String, Any>>(
            DBusNotifier.strings[9] to (hasProgress && isInProgress == ProgressMode.NORMAL)
        )
        if (hasProgress) {
            properties +=
                DBusNotifier.strings[8] to (curValue.toDouble() / maxValue.toDouble())
        }
        sendSignal(*properties.toTypedArray())
    }

    private fun sendSignal(vararg properties: Pair<String, Any>) {
        val tag = DBusNotifier.strings[0]
        try {
            val connection = getSessionBus()
            val map: MutableMap<String, Any> = HashMap<String, Any>()
            map.putAll(properties)
            // Errors from connecting or sending are logged with the strings[0] prefix and
            // swallowed.
            connection.sendSignal(
                DBusSignal(
                    null, "",
                    DBusNotifier.strings[10],
                    DBusNotifier.strings[5], DBusNotifier.strings[3],
                    DBusNotifier.strings[4],
                    map
                )
            )
        } catch (t: Throwable) {
            Logger.error(t, tag + t.message)
        }
    }

    private fun getSessionBus() = DBusConnection.getConnection(DBusConnection.SESSION)

    private fun showNotification(title: String, icon: String, message: String) {
        val tag = DBusNotifier.strings[11]

        try {
            try {
                val bus = getSessionBus()
                val notifications = bus.getRemoteObject(
                    DBusNotifier.strings[2],
                    DBusNotifier.strings[14], INotifications::class.java
                )
                // Arguments follow the freedesktop Notify order: application name, id to replace,
                // icon, summary, body, actions, hints and a 5000 ms expiry. The title fills both
                // name and summary, and no actions are offered.
                val id = notifications.Notify(
                    title,
                    lastNotificationId,
                    icon,
                    title,
                    message,
                    listOf<String>(),
                    mapOf(DBusNotifier.strings[16] to Variant(DBusNotifier.strings[13])),
                    5000

                )
                // Stored only after a successful call, so a failure keeps the previous id for the
                // next notification to replace.
                lastNotificationId = id;
            } catch (exception: Throwable) {
                // Failures inside the D-Bus calls end up here with the strings[15] prefix, and the
                // outer catch only sees what escapes this handler.
                WA.a(exception, DBusNotifier.strings[15] + exception.message)
            }
        } catch (t: Throwable) {
            Logger.error(t, tag + t.message)
        }
    }
}

/*
 * Publishes notifications and status over the D-Bus session bus. Messages and errors become
 * desktop notifications through a remote INotifications object; both use the same title and differ
 * only in icon. Count and progress reports are sent as one D-Bus signal carrying a map of
 * properties. lastNotificationId is the only mutable state: each successful Notify stores the
 * returned id and passes it to the next call. Bus failures are caught and logged rather than
 * propagated.
 */
package com.jetbrains.toolbox

import java.util.HashMap

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.Wy
import org.tinylog.kotlin.Logger

class DesktopNotifier : Notifier {
    /**
     * Zero until the first notification succeeds. Under the freedesktop notification protocol, a
     * replaces id of 0 asks for a new notification, while a returned id lets the next notification
     * replace the previous one.
     */
    private var lastNotificationId = UInt32(0)

    override suspend fun sendMessage(message: String) {
        showNotification(Notifier.defaultTitle(), AppContext.appIcon(), message)
    }

    override suspend fun sendError(message: String) {
        showNotification(Notifier.defaultTitle(), strings[10], message)
    }

    override fun reportCount(count: Long) {
        // A count of 0 sends false for the flag along with the count itself, and any positive
        // count sends true.
        sendProperties(
            strings[17] to (count > 0),
            strings[7] to (count),
        )
    }

    override fun reportProgress(progress: ConnectionState) {
        val total = progress.total()
        val current = progress.current()
        val priority = progress.priority()

        // A fraction is sent only when it lies in 0..1. With total 4 and current 3 it is 0.75,
        // while total 0 or current 5 sends just the flag, set to false.
        val progressMax = total > 0 && current <= total

        val properties = buildList {
            // The flag also requires Priority.NORMAL, so other priorities send false even when the
            // fraction is valid.
            add(strings[14] to (progressMax && priority == Priority.NORMAL))

            if (progressMax) {
                add(strings[1] to (current.toDouble() / total.toDouble()))
            }
        }
        sendProperties(*properties.toTypedArray())
    }

    private fun sendProperties(vararg properties: Pair<String, *>) {
        try {
            getBusConnection().sendSignal(
                DBusSignal(
                    null,
                    "",
                    strings[6],
                    strings[12],
                    strings[5],
                    strings[13],
                    HashMap<String, Any?>().apply {
                        // Each pair becomes a map entry, and a later pair with the same key
                        // overwrites an earlier one.
                        putAll(properties)
                    }
                )
            )
        } catch (ex: Throwable) {
            Logger.error(ex, strings[11] + ex.message)
        }
    }

    private fun getBusConnection(): DBusConnection {
        // The connection is requested again on every call, and this class keeps no connection of
        // its own.
        return DBusConnection.getConnection(DBusConnection.SESSION)
    }

    private fun showNotification(title: String, icon: String, message: String) {
        try {
            try {
                val notificationDaemon = getBusConnection().getRemoteObject(
                    strings[0],
                    strings[2],
                    INotifications::class.java
                )
                // Arguments follow the protocol's order: app name, replaces id, icon, summary,
                // body, actions, hints and timeout. The title fills both the name and the summary,
                // and 5000 is the expiry in milliseconds.
                val notificationId = notificationDaemon.Notify(
                    title,
                    lastNotificationId,
                    icon,
                    title,
                    message,
                    emptyList(),
                    mapOf(strings[16] to Variant<String>(strings[9])),
                    5000
                )

                lastNotificationId = notificationId
            } catch (ex: Throwable) {
                // A failure in the lookup or in Notify leaves lastNotificationId unchanged.
                Wy.a(ex, strings[8] + ex.message)
            }
        } catch (ex: Throwable) {
            Logger.error(ex, strings[4] + ex.message)
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Unpacks the encoded string table used by this class.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(18)
            var index = 0
            // Two blocks, each with its own first segment length and key, fill one 18-entry table
            // in order. The second block continues at the index where the first stopped.
            for ((data, firstLength, key) in listOf(Triple("", '\u001d', 98), Triple("", '\r', 96))) {
                var length = firstLength.code
                var pos = -1
                while (true) {
                    pos++
                    result[index++] = decode(key, unmask(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) {
                        break
                    }
                    length = data[pos].code
                }
            }
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 44
                    1 -> 13
                    2 -> 107
                    3 -> 61
                    4 -> 106
                    5 -> 90
                    else -> 107
                }
                // With key 98, position 0 uses mask 44, so the char is XORed with 98 xor 44 = 78.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

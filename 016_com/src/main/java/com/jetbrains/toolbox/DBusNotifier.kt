/*
 * Sends desktop notifications and progress signals over the D-Bus session bus. showMessage and
 * showWarning both go through sendNotification, which calls Notify on a remote notifications
 * object and stores the returned id so the next notification can replace the previous one.
 * reportCount and reportProgress build name-value pairs and pass them to sendSignal, which wraps
 * them in a single DBusSignal. Each send fetches its connection through getConnection, and every
 * Throwable is logged rather than rethrown, so callers never see bus failures.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.a.W8

class DBusNotifier : Notifier {

    /**
     * Starts at 0 and is overwritten by each successful Notify result. Passing it back as the
     * replaces id lets the server update the previous notification instead of stacking a new one.
     */
    private var lastNotificationId = UInt32(0)

    override fun showMessage(s: String) {
        sendNotification(
            Notifier.appName(),
            ToolboxHost.notifier.iconPath(),
            s
        )
    }

    override fun showWarning(s: String) {
        sendNotification(Notifier.appName(), strings[3], s)
    }
    /**
     * Sends two properties: a flag that is true only for a positive count, and the count itself.
     * For example, a count of 0 sends false and 0.
     */
    override fun reportCount(count: Long) {
        sendSignal(
            strings[1] to (count > 0),
            strings[4] to count
        )
    }

    override fun reportProgress(progressSnapshot: ProgressSnapshot) {
        val queueSize = progressSnapshot.total
        val currentQueueSize = progressSnapshot.current
        val progressState = progressSnapshot.state

        // The ratio is computed only when the total is positive and current does not exceed it,
        // which avoids division by zero and ratios above 1. For example, current 3 of total 4
        // gives 0.75.
        val progressRatioAvailable = queueSize > 0 && currentQueueSize <= queueSize
        // Visibility also requires ProgressMode.NORMAL, so a snapshot in any other state still
        // sends its ratio but reports itself as not visible.
        val progressVisible =
            progressRatioAvailable && progressState == ProgressMode.NORMAL

        // The visibility entry is always sent; the ratio entry is added only when it can be
        // computed.
        val values = mutableListOf<Pair<String, Any>>(
            strings[18] to progressVisible
        )

        if (progressRatioAvailable) {
            val progressRatio = currentQueueSize.toDouble() / queueSize
            values.add(strings[2] to progressRatio)
        }

        sendSignal(*values.toTypedArray())
    }

    /**
     * Each pair becomes one entry in the signal's property map. If a name appears more than once,
     * toMap keeps the last value.
     */
    private fun sendSignal(vararg properties: Pair<String, Any>) {
        val error = strings[10]
        try {
            val path = strings[11]
            val interfaceName = strings[14]
            val propertiesName = strings[17]
            // getConnection is called inside the try, so failures to open the bus are also caught
            // and logged.
            getConnection().sendSignal(
                DBusSignal(
                    null,
                    "",
                    path,
                    interfaceName,
                    propertiesName,
                    strings[9],
                    HashMap(properties.toMap())
                )
            )
        } catch (e: Throwable) {
            // The logged text is a table prefix followed by the exception message; a null message
            // is appended as the text null.
            W8.i.d(e, error + e.message)
        }
    }

    // 1 selects the session bus
    private fun getConnection() = DBusConnection.getConnection(1)

    private fun sendNotification(
        appName: String,
        appIcon: String,
        message: String
    ) {
        try {
            val ds = getConnection()

            // Looks up the notification server by a bus name and object path from the table, typed
            // through the INotifications interface.
            val server =
                ds.getRemoteObject(strings[7], strings[12], INotifications::class.java)
            val props = mapOf<String, Variant<*>>(strings[13] to Variant(strings[8]))
            // appName fills both the application-name and summary arguments. The call passes no
            // actions, one hint and a 5000 ms expiry.
            lastNotificationId = server.Notify(
                appName,
                lastNotificationId,
                appIcon,
                appName,
                message,
                emptyList(),
                props,
                5000
            )
        } catch (e: Throwable) {
            W8.i.d(e, strings[15] + e.message)
        }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table in two passes with different keys.
        init {
            // Each entry is read as a run of chunk characters starting at pos, and the character
            // right after a run gives the next run's length. Once the first data string is used
            // up, the loop restarts on the second string with a new key and starting length.
            val decoded = arrayOfNulls<String>(19)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 7
            var pos = -1
            var key = 55
            var lastPass = false
            while (true) {
                pos++
                decoded[count++] = decode(key, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPass) break
                data = ""
                length = data.length
                chunk = 6
                pos = -1
                key = 109
                lastPass = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * Only single-character runs are changed here: their one character is XORed with 0x60
         * before decode runs.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that repeats every 7 positions, so
         * index 0 and index 7 use the same value, key xor 48. intern makes equal results share one
         * String instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 48
                    1 -> 15
                    2 -> 51
                    3 -> 46
                    4 -> 56
                    5 -> 23
                    else -> 96
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

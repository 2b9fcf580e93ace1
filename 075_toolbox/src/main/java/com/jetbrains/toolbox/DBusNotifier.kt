/*
 * Sends desktop notifications and D-Bus signals carrying a value or a progress fraction. notify
 * and notifyWithSummary go through showNotification, which calls Notify on a remote object and
 * keeps the returned id for the next call. sendValue and sendProgress build name/value pairs for
 * sendSignal. A bus connection is fetched on each call, and names and property keys come from the
 * strings table filled when the class loads. Failures inside either path are caught as Throwable
 * and logged, not rethrown.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.a.W7

internal class DBusNotifier : Notifier {
    override fun notify(message: String) {
        showNotification(Notifier.appName(), NotificationIcon.path(), message)
    }

    override fun notifyWithSummary(message: String) {
        // Passes a fixed table entry in the icon position instead of the icon path.
        showNotification(Notifier.appName(), strings[12], message)
    }

    override fun sendValue(value: Long) {
        // Sends a flag that is true only for positive values, plus the raw value; for example, 0
        // gives false and 0.
        sendSignal(strings[5] to (value > 0L), strings[2] to value)
    }

    override fun sendProgress(itemEvent: ItemEvent) {
        val total = itemEvent.total
        val value = itemEvent.completed
        val state = itemEvent.state
        // Progress is only reported when the total is known and not exceeded.
        val showFullDescription = total > 0L && value <= total
        // The flag entry always goes out, and it is true only with a valid fraction and NORMAL
        // state.
        var args = arrayOf<Pair<String, Any>>(strings[17] to (showFullDescription && state == ProgressState.NORMAL))
        if (showFullDescription) {
            // For example, 50 completed of 200 gives 0.25; with a total of 0, or completed above
            // total, only the flag is sent.
            args += strings[13] to (value.toDouble() / total)
        }

        sendSignal(*args)
    }

    private fun sendSignal(vararg entries: Pair<String, Any>) {
        val errorPrefix = strings[7]
        try {
            val connection = getConnection()
            val properties = HashMap<String, Any>().apply { putAll(entries) }
            connection.sendSignal(DBusSignal(null, "", strings[14], strings[3], strings[18], strings[4], properties))
        } catch (t: Throwable) {
            W7.d(t, errorPrefix + t.message)
        }
    }

    private fun getConnection(): DBusConnection {
        return DBusConnection.getConnection(1)
    }

    /**
     * Id from the last successful Notify, starting at 0 and passed back on the next call; a failed
     * call leaves it unchanged.
     */
    private var notificationId = UInt32(0L)

    private fun showNotification(title: String, icon: String, message: String) {
        val errorPrefix = strings[0]
        try {
            val notifications = getConnection().getRemoteObject(strings[9], strings[15], INotifications::class.java)
            // title fills both the first and the fourth arguments, and no actions are passed.
            notificationId = notifications.Notify(
                title,
                notificationId,
                icon,
                title,
                message,
                emptyList(),
                mapOf(strings[10] to Variant(strings[1])),
                5000
            )
        } catch (t: Throwable) {
            W7.d(t, errorPrefix + t.message)
        }
    }

    companion object {
        // The string table is kept XOR-encoded in two length-prefixed segments and decoded on class load.
        private val strings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val table = arrayOfNulls<String>(19)
            var count = 0
            for ((packed, firstLength, key) in listOf(Triple("", 17, 113), Triple("", 16, 30))) {
                var length = firstLength
                var index = 0
                while (true) {
                    table[count++] = decode(key, prepare(packed.substring(index, index + length)))
                    index += length
                    if (index >= packed.length) break
                    length = packed[index++].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 105
                    1 -> 41
                    2 -> 86
                    3 -> 30
                    4 -> 40
                    5 -> 27
                    else -> 63
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

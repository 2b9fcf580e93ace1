/*
 * Implements Environment by sending desktop notifications and progress signals over the D-Bus
 * session bus. Summaries and bodies go through notify, which calls Notify on a remote object and
 * keeps the id it returns for the next call. Progress goes out as a DBusSignal whose payload is a
 * map built from name–value pairs. Each D-Bus call catches every Throwable and logs it instead of
 * rethrowing. Names, paths and keys come from a companion string table filled at class load.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.a.W9

class NotificationSender : Environment {
    companion object {
        private val strings = buildStrings()

        private fun buildStrings(): Array<String> {
            val result = ArrayList<String>()
            unpack("", 16, 54, result)
            unpack("", 8, 3, result)
            return result.toTypedArray()
        }

        // Every chunk after the first is preceded by a character holding its length.
        private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                into.add(decode(key, keyChars(blob.substring(pos, pos + length))))
                pos += length
                if (pos >= blob.length) return
                length = blob[pos].toInt()
            }
        }

        private fun keyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x34).toChar()
            }
            return chars
        }

        // Reverses the per-character XOR applied to the stored string constants.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 53
                    1 -> 16
                    2 -> 76
                    3 -> 65
                    4 -> 35
                    5 -> 100
                    else -> 52
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Holds the id from the last successful Notify call, starting at 0. A failed call leaves it
     * unchanged.
     */
    private var lastNotificationId = UInt32(0)

    /**
     * sendSummary passes the tracker's icon path in the title slot, while sendBody uses a stored
     * string there.
     */
    override fun sendSummary(message: String) = notify(Environment.appName(), ShellItemHandler.tracker.iconPath(), message)

    override fun sendBody(message: String) = notify(Environment.appName(), strings[12], message)

    /**
     * The flag is true for any positive count, so 0 or a negative count clears it while still
     * sending the count.
     */
    override fun setProgress(count: Long) {
        sendSignal(
                strings[11] to (count > 0),
                strings[7] to count)
    }

    override fun reportProgress(progress: ProgressSnapshot) {
        val total = progress.total
        val completed = progress.completed
        val status = progress.status

        // Progress is known only when total is positive and completed does not exceed it. With
        // total 0, or 12 of 10, only the flag is sent, as false.
        val hasTotal = total > 0 && completed <= total
        sendSignal(*ArrayList<Pair<String, Any>>().also { list ->
            list.add(strings[0] to (hasTotal && status == Priority.NORMAL))
            if (hasTotal) {
                // For example, 3 completed of 4 sends 0.75.
                list.add(strings[5] to completed.toDouble() / total)
            }
        }.toTypedArray())

    }

    private fun sendSignal(vararg pairs: Pair<String, Any>) {
        try {
            // connection is a getter, so each send asks getConnection for the session bus again.
            val conn = connection
            conn.sendSignal(DBusSignal(
                    null,
                    "",
                    strings[6],
                    strings[1],
                    strings[14],
                    strings[8], hashMapOf(*pairs)))
        } catch (e: Throwable) {
            W9.i.d(e, strings[3] + e.message)
        }
    }

    private val connection: DBusConnection
        get() = DBusConnection.getConnection(DBusConnection.SESSION)

    private fun notify(appName: String?, title: String?, msg: String?) {
        try {
            val notifications = connection.getRemoteObject(strings[2], strings[13], INotifications::class.java)
            // The argument order follows the freedesktop Notify call, with 5000 as the expiry
            // timeout.
            lastNotificationId = notifications.Notify(
                    appName, lastNotificationId, title, appName, msg, listOf(),
                    mapOf(strings[18] to Variant(strings[15])),
                    5000)
        } catch (e: Throwable) {
            W9.i.d(e, strings[16] + e.message)
        }
    }
}

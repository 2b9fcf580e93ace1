/*
 * Implements ErrorDialogService on Linux by sending desktop notifications through a remote
 * notifications object on the D-Bus connection, and by broadcasting count and progress as a signal
 * that carries a string-keyed map. notify and notifyWarning both go through showNotification and
 * differ only in the icon argument, while updateCount and updateProgress build key/value pairs and
 * hand them to sendSignal. Every key, bus name and path comes from the companion's strings table,
 * which unpack, mask and decrypt build once when the class loads. The only mutable state is
 * notificationId, and every D-Bus failure is logged rather than thrown.
 */
package com.jetbrains.toolbox

import java.util.HashMap
import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.Wy
import org.tinylog.kotlin.Logger

/**
 * A progress, event, and error notifier that uses DBus for Linux.
 */
class DBusNotifier : ErrorDialogService {

    /**
     * Starts at 0 and is replaced by the id that each successful Notify call returns, so that id
     * is passed back on the next call.
     */
    private var notificationId = UInt32(0)
    /**
     * The getter calls DBusConnection.getConnection(1) on every access; nothing is cached in this
     * class.
     */
    private val connection: DBusConnection
        get() = DBusConnection.getConnection(1)

    override suspend fun notify(message: String) {
        showNotification(ErrorDialogService.title, Launcher.store.iconPath(), message)
    }

    override suspend fun notifyWarning(message: String) {
        showNotification(ErrorDialogService.title, strings[2], message)
    }

    /**
     * The flag is true only for a positive count, so a count of 0 sends false together with 0.
     */
    override fun updateCount(count: Long) {
        sendSignal(
            strings[0] to (count > 0),
            strings[12] to count,
        )
    }

    override fun updateProgress(progress: ItemNode) {
        // modifiedAt serves as the total and createdAt as the amount done.
        val total = progress.modifiedAt
        val actual = progress.createdAt
        val mode = progress.type

        // Requiring total > 0 avoids dividing by zero, and actual <= total keeps the fraction
        // within 0..1. For example, total 200 and actual 50 give 0.25, while total 0 sends no
        // fraction at all.
        val hasProgress = total > 0 && actual <= total
        var extraData = emptyArray<Pair<String, Any>>()

        // This boolean entry is always sent, but it is true only for valid progress in NORMAL
        // mode.
        extraData = extraData.plus(
            strings[8] to (hasProgress && mode == ProgressMode.NORMAL)
        )
        if (hasProgress) {
            extraData = extraData.plus(
                strings[4] to actual.toDouble() / total
            )
        }
        sendSignal(*extraData)
    }

    private fun sendSignal(vararg data: Pair<String, Any>) {
        val errorMessage = strings[5]
        try {
            // The pairs are copied into a HashMap in order, so a later pair with the same key
            // overwrites an earlier one.
            connection.sendSignal(DBusSignal(null, "", strings[9], strings[17], strings[6], strings[3], HashMap<String, Any>().apply { putAll(data) }))
        } catch (e: Throwable) {
            // Any Throwable, including a failure to get the connection, is logged with a prefix
            // from the table and never reaches the caller.
            Logger.error(e, errorMessage + e.message)
        }
    }

    private fun showNotification(title: String, icon: String, message: String) {
        val errorMessage = strings[7]
        // The inner handler covers the remote call; the outer one catches anything thrown while
        // that handler logs.
        try {
            try {
                val objectManager = connection.getRemoteObject(strings[10], strings[15], INotifications::class.java)
                val result = objectManager.Notify(
                    title,
                    notificationId,
                    icon,
                    title,
                    message,
                    emptyList(),
                    mapOf(strings[11] to Variant(strings[16])),
                    5000
                )
                // The id is stored only when Notify returns normally; on failure the previous id
                // is kept.
                notificationId = result
            } catch (exception: Throwable) {
                Wy.a(exception, strings[13] + exception.message)
            }
        } catch (e: Throwable) {
            Logger.error(e, errorMessage + e.message)
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Has 18 slots. The first block fills them from index 0 and returns the next free index,
         * where the second block continues.
         */
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(18)
            var count = 0
            count = unpack("", 13, 57, decoded, count)
            unpack("", 25, 15, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // Splits a packed block into length-prefixed segments and decrypts each one.
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var next = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out[next++] = decrypt(key, mask(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) return next
                length = packed[index].code
            }
        }

        /**
         * Only a one-character segment gets an extra XOR with 0xe. Longer segments pass through
         * unchanged, and the array is changed in place before decrypt.
         */
        private fun mask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a salt that repeats every 7 positions. For example, key
         * 13 at position 0 uses 13 xor 1 = 12, and position 7 reuses the same salt. The result is
         * interned.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 1
                    1 -> 81
                    2 -> 60
                    3 -> 74
                    4 -> 103
                    5 -> 60
                    else -> 14
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Implements Logger by talking to the desktop session bus. logInfo and logDebug go through
 * sendNotification, which calls Notify on a remote notifications object and keeps the returned id
 * in shared mutable state. reportSize and handleEvent go through emitSignal, which packs key/value
 * pairs into a DBusSignal and sends it. Every D-Bus name, key and signal field comes from the
 * companion's string table, built once when the class loads. Both senders catch any Throwable and
 * pass it to W7.i.d, so no failure reaches the caller.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.a.W7

internal class DesktopNotifier : Logger {

    /**
     * Starts at 0 and afterwards holds the id from the last successful Notify. It is sent back as
     * the replaces_id argument, so under the freedesktop notification spec a new notification
     * replaces the earlier one instead of stacking.
     */
    private var notificationId: UInt32 = UInt32(0)

    private fun openConnection(): DBusConnection {
        // Each send asks for the session connection again; nothing here closes it.
        return DBusConnection.getConnection(DBusConnection.SESSION)
    }

    private fun emitSignal(vararg args: Pair<String, Any>) {
        try {
            val connection = openConnection()

            // The pairs become map entries; if a key repeats, the last pair's value wins.
            val data = HashMap<String, Any>().apply { putAll(args) }

            val signal = DBusSignal(null, "", strings[11], strings[8], strings[4], strings[15], data)

            connection.sendSignal(signal)
        } catch (error: Throwable) {
            // Catching Throwable, not just Exception, also covers connection and linkage errors,
            // so reporting never throws.
            W7.i.d(error, "${strings[14]}${error.message}")
        }
    }

    private fun sendNotification(appName: String, title: String, message: String) {
        try {
            val connection = openConnection()

            val notificationsService = connection.getRemoteObject(
                strings[5],
                strings[16],
                INotifications::class.java
            ) as INotifications

            // Arguments follow the Notify order: app name, replaces id, icon (appName again),
            // summary, body, no actions, one hint and a 5000 ms timeout.
            val id = notificationsService.Notify(
                appName,
                notificationId,
                title,
                appName,
                message,
                listOf(),
                mapOf(
                    strings[7] to Variant(strings[3])
                ),
                5000
            )

            // The id is only stored after Notify returns; if it fails, the previous id is kept.
            notificationId = id
        } catch (error: Throwable) {
            W7.i.d(error, "${strings[1]}${error.message}")
        }
    }

    override fun logInfo(message: String) {
        sendNotification(Logger.factory.appTitle(), Analytics.instance.title(), message)
    }

    override fun logDebug(message: String) {
        sendNotification(Logger.factory.appTitle(), strings[13], message)
    }

    /**
     * The flag is true only for a positive size: 0 gives false and 1024 gives true.
     */
    override fun reportSize(sizeInBytes: Long) {
        emitSignal(
            strings[17] to (sizeInBytes > 0),
            strings[2] to sizeInBytes
        )
    }

    override fun handleEvent(event: Event) {
        val total = event.total
        val progress = event.done
        val priority = event.priority
        // Needs a positive total and progress not above it. For example, total 10 and done 4 gives
        // true, while total 0 gives false, which also keeps the division below from dividing by
        // zero.
        val completed = total > 0 && progress <= total

        // The first entry is true only when the event is completed and has NORMAL priority. The
        // fraction is added only when completed; for example, 4 of 10 adds 0.4.
        emitSignal(
            *arrayOf<Pair<String, Any>>(
                strings[18] to (completed && priority == Priority.NORMAL)
            ).let {
                if (completed)
                    it + (strings[6] to (progress.toDouble() / total))
                else
                    it
            }
        )
    }

    companion object {
        /**
         * Built once when the companion initialises, before any method reads it by index.
         */
        private val strings: Array<String> = unpack()

        // The string table is packed into length-prefixed segments; only the first segment's length is given apart.
        private fun unpack(): Array<String> {
            val table = ArrayList<String>(19)
            readSegments("", 7, 50, table)
            readSegments("", 13, 74, table)
            return table.toTypedArray()
        }

        /**
         * Decodes one segment of the current length, then reads the char right after it as the
         * next segment's length and skips past it, ending once the position reaches the end.
         */
        private fun readSegments(packed: String, firstLength: Int, key: Int, table: MutableList<String>) {
            var length = firstLength
            var position = 0
            while (true) {
                table.add(decode(key, prepare(packed.substring(position, position + length))))
                position += length
                if (position >= packed.length) return
                length = packed[position].code
                position++
            }
        }

        /**
         * Only a one-char segment has its char flipped with 0x21 before decoding; longer segments
         * pass through unchanged.
         */
        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask chosen by index mod 7, so index 8 uses mask 29.
         * The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 18
                    1 -> 29
                    2 -> 17
                    3 -> 2
                    4 -> 95
                    5 -> 24
                    else -> 33
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

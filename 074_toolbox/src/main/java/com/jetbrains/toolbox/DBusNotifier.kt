/*
 * Sends desktop popups and status signals over the D-Bus session bus. Messages and alerts go
 * through the remote notifications object, which reuses the id returned by the previous Notify
 * call. Count and progress updates are sent by sendSignal as property maps. All texts come from a
 * table the companion builds once and looks up by index, and every failure is logged rather than
 * thrown.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.Yj
import org.tinylog.kotlin.Logger

internal class DBusNotifier : Notifier {

    override suspend fun showMessage(message: String) =
        sendNotification(Notifier.label, DesktopEntryChannel.events.iconName(), message)

    override suspend fun showAlert(message: String) =
        sendNotification(Notifier.label, strings[17], message)

    /**
     * The flag is true for any positive count, so both zero and negative counts clear it, while
     * the count itself is still sent.
     */
    override fun reportCount(count: Long) =
        sendSignal(strings[12] to (count > 0), strings[9] to count)

    override fun reportProgress(progress: ProgressInfo) {
        val total = progress.total
        val done = progress.current
        val state = progress.state
        // Progress counts as determinate only with a positive total and current not past it: total
        // 10 and current 4 sends a fraction of 0.4, while total 0 sends a false flag and no
        // fraction.
        val determinate = total > 0 && done <= total
        sendSignal(
            strings[0] to (determinate && state == ProgressState.NORMAL),
            *(if (determinate) arrayOf(strings[8] to done.toDouble() / total) else emptyArray())
        )
    }

    /**
     * The pairs are copied into a HashMap in order, so a repeated key keeps its last value.
     */
    private fun sendSignal(vararg props: Pair<String, Any>) {
        val dest = strings[16]
        try {
            val connection = getConnection()
            connection.sendSignal(
                DBusSignal(
                    null, "",
                    strings[7],
                    strings[4],
                    strings[11],
                    *arrayOf<Any>(strings[2], HashMap<String, Any>().apply { putAll(props) })
                )
            )
        } catch (e: Throwable) {
            Logger.error(e, dest + e.message)
        }
    }

    // 1 selects the session bus
    private fun getConnection(): DBusConnection = DBusConnection.getConnection(1)

    /**
     * Starts at 0, which under the desktop notifications interface asks for a new popup. Passing
     * the returned id back asks the server to replace that popup instead of stacking another. The
     * id is left unchanged when Notify throws.
     */
    private var lastNotificationId: UInt32 = UInt32(0L)

    private fun sendNotification(title: String, icon: String, message: String) {
        val dest = strings[10]
        try {
            try {
                val iNotify = getConnection().getRemoteObject(
                    strings[14],
                    strings[15], INotifications::class.java
                )
                // The last argument is the expiry timeout in milliseconds.
                lastNotificationId = iNotify.Notify(
                    title,
                    lastNotificationId,
                    icon,
                    title,
                    message,
                    emptyList(),
                    mapOf(strings[3] to Variant(strings[5])),
                    5000
                )
            } catch (e: Throwable) {
                Yj.a(e, strings[6] + e.message)
            }
        } catch (e: Throwable) {
            Logger.error(e, dest + e.message)
        }
    }

    companion object {

        private val strings = decodeStrings()

        // Encrypted string table in two segments: chunks after the first are prefixed by their length
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(18)
            var index = 0
            // Both segments write into one 18-slot array, so the index carries on across them.
            // Each segment has its own first chunk length and key.
            for ((encoded, firstLength, key) in listOf(Triple("", 16, 14), Triple("", 24, 97))) {
                var chunkLength = firstLength
                var offset = 0
                while (true) {
                    result[index++] = decrypt(key, unmask(encoded.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= encoded.length) break
                    // After each chunk, the next character's code gives the following chunk's
                    // length and is then skipped: with a first length of 16, that length is read
                    // at offset 16 and the next chunk starts at 17.
                    chunkLength = encoded[offset].code
                    offset++
                }
            }
            return result as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every seven positions, so position 8 uses the salt of position
                // 1.
                val salt = when (i % 7) {
                    0 -> 110
                    1 -> 22
                    2 -> 121
                    3 -> 63
                    4 -> 20
                    5 -> 61
                    else -> 56
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}

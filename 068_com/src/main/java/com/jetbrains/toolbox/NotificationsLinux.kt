/*
 * Sends Linux desktop notifications and launcher-entry updates over the D-Bus session bus.
 * Messages go through `showNotification`, which calls `Notify` on a remote notifications object
 * and keeps the returned id so the next call can pass it back. The updates count and progress
 * become a property map that `sendMessageToLauncherEntry` broadcasts as a `DBusSignal`. Bus
 * failures are logged and never thrown to callers. Bus names, paths and property keys come from a
 * companion string table decoded when the class loads.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux : Notifications {
    /**
     * Holds 0 until the first `Notify` succeeds, then the id it returned, which is passed to the
     * next `Notify`.
     */
    private var myPreviousNotificationId = UInt32(0)
    override suspend fun showInfoMessage(message: String) {
        showNotification(Notifications.defaultTitle, OSLinksLinux.getIconFilename(), message)
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(Notifications.defaultTitle, strings.get(4), message)
    }

    /**
     * Sends a boolean flag beside the raw count, so a count of 0 sends false and 0, and 3 sends
     * true and 3.
     */
    override fun setUpdatesCount(count: Long) {
        sendMessageToLauncherEntry(
            strings.get(13) to (count > 0),
            strings.get(1) to count
        )
    }

    override fun setProgress(progress: ProgressData) {
        val total = progress.getTotalSteps()
        val value = progress.getCurrentStep()
        val progressType = progress.getProgressType()
        // Example: total 4 and value 1 is determinate and adds the ratio 0.25. Total 0, or a value
        // above the total, sends only the flag, as false.
        val isDeterminate = total > 0 && value <= total
        var pairs: Array<Pair<String, Any>> = arrayOf<Pair<String, Any>>(
            strings.get(8) to (isDeterminate && progressType === ActionProgress.ProgressType.NORMAL)
        )
        if (isDeterminate) {
            pairs = pairs + (strings.get(6) to value.toDouble() / total)
        }
        sendMessageToLauncherEntry(*pairs)
    }

    /**
     * The pairs are copied into a `HashMap` for the signal body, so a repeated key keeps its last
     * value. Any `Throwable` is caught and logged with the prefix string.
     */
    private fun sendMessageToLauncherEntry(vararg props: Pair<String, Any>) {
        val message = strings.get(15)
        try {
            val sessionBus = mySessionBus

            sessionBus.sendSignal(
                DBusSignal(
                    null, "",
                    strings.get(14), strings.get(12), strings.get(16),
                    strings.get(5),
                    HashMap<String, Any>().apply { putAll(props) }
                )
            )
        } catch (e: Throwable) {
            Logger.error(e, message + e.message)
        }
    }

    private val mySessionBus: DBusConnection
        private get() {
            // 1 selects the session bus
            val connection = DBusConnection.getConnection(1)
            return connection
        }

    private fun showNotification(title: String, icon: String, message: String) {
        val prefix = strings.get(2)
        try {
            try {
                val notifications = mySessionBus
                    .getRemoteObject(
                        strings.get(7),
                        strings.get(11), INotifications::class.java
                    ) as INotifications
                // The timeout is `NOTIFICATION_TIMEOUT`. On success the returned id replaces the
                // stored one; on failure the inner catch logs a warning and the stored id stays
                // unchanged.
                val notificationId = notifications.Notify(
                    title, myPreviousNotificationId, icon, title, message,
                    emptyList<String>(),
                    mapOf<String, Variant<*>>(strings.get(19).to(Variant(strings.get(0)))),
                    NOTIFICATION_TIMEOUT
                )
                myPreviousNotificationId = notificationId
            } catch (e: Throwable) {
                org.tinylog.Logger.warn(e, strings.get(9) + e.message)
            }
        } catch (e: Throwable) {
            Logger.error(e, prefix + e.message)
        }
    }

    companion object {
        /**
         * Passed as the `Notify` expiry, which the desktop notification spec reads as
         * milliseconds.
         */
        const val NOTIFICATION_TIMEOUT: Int = 5000

        private val strings: Array<String> = decodeStrings()

        @JvmField
        val NOTIFICATIONS_PATH: String = strings.get(18)

        @JvmField
        val NOTIFICATIONS_INTERFACE: String = strings.get(10)

        // Two tables with their own keys; the first entry's length is given here,
        // every later one is prefixed by a length char
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Twenty slots, filled from two tables in order.
            val decoded = arrayOfNulls<String>(20)
            var index = 0
            var data = ""
            var length = data.length
            var segmentLength = 0x19
            var offset = -1
            // Key 61 marks the first table. When its data runs out, the loop switches to the
            // second table with a first length of 0x1e and key 95. Running out again with key 95
            // ends the loop.
            var key = 61
            while (true) {
                offset++
                decoded[index++] = data.substring(offset, offset + segmentLength).toXorChars().decodeString(key)
                offset += segmentLength
                if (offset < length) {
                    segmentLength = data[offset].code
                } else if (key == 61) {
                    data = ""
                    length = data.length
                    segmentLength = 0x1e
                    offset = -1
                    key = 95
                } else {
                    break
                }
            }
            return decoded as Array<String>
        }

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            // Only single-char segments get this extra xor with 0x1f.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        private fun CharArray.decodeString(key: Int): String {
            var k = 0
            val sz = size
            while (k < sz) {
                // The char key is `key xor k1`. Position 0 with key 61 gives 61 xor 31 = 34.
                val k1 = when (k % 7) {
                    0 -> 31
                    1 -> 41
                    2 -> 99
                    3 -> 62
                    4 -> 3
                    5 -> 108
                    else -> 31
                }
                this[k] = (this[k].code xor (key xor k1)).toChar()
                k++
            }
            return concatToString().intern()
        }
    }
}

/*
 * Shows desktop notifications and publishes count and progress signals over a D-Bus connection.
 * info and warn both call notifyDesktop, differing only in icon, while reportCount and
 * reportProgress build a property map that sendSignal wraps in one DBusSignal. Failures inside
 * sendSignal and notifyDesktop are caught there and never reach callers.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.Wy
import org.tinylog.kotlin.Logger

class LinuxNotifier : Notifier {
    override suspend fun info(message: String) {
        notifyDesktop(Notifier.appName(), DesktopEntryHandler.commandRunner.iconPath(), message)
    }

    override suspend fun warn(message: String) {
        notifyDesktop(Notifier.appName(), strings[4], message)
    }

    /**
     * A count of 0 sends false and 0, while 7 sends true and 7.
     */
    override fun reportCount(count: Long) = sendSignal(strings[10] to (count > 0), strings[12] to count)

    override fun reportProgress(progress: TaskSnapshot) {
        val max = progress.endTime
        val value = progress.startTime
        val stage = progress.stage

        // Without a positive endTime that is at least startTime, only a false flag is sent, which
        // also avoids dividing by zero.
        val hasMax = max > 0 && value <= max

        // Any stage other than NORMAL clears the flag even when a fraction is sent.
        val values = mutableListOf<Pair<String, Any>>(strings[5] to (hasMax && stage == TaskStatus.NORMAL))
        if (hasMax) {
            // For startTime 30 and endTime 120 this is 0.25.
            values += strings[0] to (value.toDouble() / max.toDouble())
        }
        sendSignal(*values.toTypedArray())
    }

    private fun sendSignal(vararg props: Pair<String, Any>) {
        try {
            getConnection().sendSignal(DBusSignal(null, "", strings[17], strings[1], strings[2]
                , strings[6], HashMap<String, Any>().apply { putAll(props) }
            ))
        } catch (e: Throwable) {
            Logger.error(e, strings[14] + e.message)
        }
    }

    private fun getConnection(): DBusConnection = DBusConnection.getConnection(1)

    // Id of the last shown notification, so the next one replaces it
    private var notificationId: UInt32 = UInt32(0L)

    private fun notifyDesktop(title: String, icon: String, message: String) {
        try {
            // The outer catch only covers errors thrown from the inner catch block.
            try {
                val notifications = getConnection().getRemoteObject(strings[3],
                    strings[7], INotifications::class.java) as INotifications
                // The returned id is stored for the next call, and a failed call keeps the
                // previous id; the final argument is the expiry timeout in milliseconds.
                notificationId = notifications.Notify(
                    title,
                    notificationId,
                    icon,
                    title,
                    message,
                    emptyList(),
                    mapOf(strings[15] to Variant(strings[8])),
                    5000
                )
            } catch (e: Throwable) {
                Wy.a(e, strings[11] + e.message)
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[13] + e.message)
        }
    }

    companion object {
        private val strings = arrayOf("ќЉБєُʯ", "ĝUȗğŝʣ", "ٛҭ̣ՅٜӖғ", "ĈěĦئڧšܲϾyʲܕA˲ʲē", "ČʣؠתډԑŚؠ!", "ОɮtɥوҷǣƬϵɢืվۑ", "I ƫȌط @", "ĉۘAƏҀˌ", "\"Ƨ#ԮʱƱεƷ@", "Ŋ̣Ƭґޚ\"юX0ʯݘ",
            "ؽɔΙδݧ\"цH7ʠ@", "Ĉ͊ـБڶӟƝ", "ŉ֑ध\"ɋk", "؊˫ţgوw\"Ѧ5~ٝˊʭ>", "Ȉʟ֓EȇΝʇ  @", "ЌɅ˸Eٿթʯݧݔ\"ɍ6~ّ˭¹s1\"ǡ\"", "Ĉώكĺ ˓ۓۡ̎٧Ɨ", "ԍˢ$ƿ$˕˚ƟĕĠܳϸTĬс@", "ڐ̈؈zծ7ɬѝƥțšפੌЖ"
        )
    }
}

/*
 * Handles an authentication event by clearing the stored lastModified stamp when the settings list
 * an active account, scheduling an application-list refresh, and then notifying one active item
 * per local channel. Local items are grouped by channel, and each group is reduced to a single
 * item by that channel's history. Each notification runs under its own progress indicator, which
 * is subscribed to the pending tracker before the application is notified. The companion fills a
 * six-slot string table when the class loads, and that table supplies the log and progress text.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

internal class LoginEventHandler(
    private val impl: ApplicationManagerImpl,
) {

    suspend operator fun invoke(event: AuthEvent) {
        val guard = ApplicationManagerImpl.flowGuard()
        Logger.debug(decodedStrings[2])
        try {
            // The reset only happens when at least one active account is listed, but the refresh
            // is scheduled either way.
            if (impl.settingsManager.settings.value.jba.active.isNotEmpty()) {
                impl.storageManager.storage.update { it.copy(lastModified = 0) }
            }
            impl.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
        } catch (e: ResultException) {
            Logger.error(e)
        }
        // LinkedHashMap keeps channels in the order their first item appears, so notifications
        // follow that order.
        val grouped = LinkedHashMap<LocalChannel, MutableList<LocalFeedItem>>()
        for (item in impl.locals.localItems.value) {
            grouped.getOrPut(item.channel) { ArrayList() }.add(item)
            if (guard != null) break
        }
        val activeItems = ArrayList<LocalFeedItem>(grouped.size)
        for ((channel, items) in grouped) {
            // getActiveItem picks one item from the channel's local items, giving one entry per
            // channel in activeItems.
            activeItems.add(impl.historyHolder.getHistory(channel).getActiveItem(items))
            if (guard != null) break
        }
        for (applicationState in activeItems) {
            Logger.debug(decodedStrings[5] + applicationState.feedItem.name + decodedStrings[1])
            try {
                val progress =
                    impl.progressManager.createProgress(
                        i18n.tr(decodedStrings[3]),
                        ActionProgress.ProgressType.INDETERMINATE,
                        true
                    )

                // use closes the progress when the block ends, including when subscribe or
                // notifyApplication throws.
                progress.use {
                    impl.pending.subscribe(applicationState, progress)
                    impl.notifyApplication(ApplicationNotificationFunction(applicationState, progress))
                }
            } catch (throwable: Throwable) {
                // A failure for one item is logged and the loop continues with the next item
                // unless a guard is present.
                Logger.error(throwable)
                if (guard != null) return
            }
        }
    }

    companion object {
        /**
         * The init block fills these six slots, and indexes 1, 2, 3 and 5 are read above.
         */
        private val decodedStrings = Array(6) { "" }

        // Each blob holds length-prefixed chunks; the first chunk's length is fixed, later ones are read from the blob.
        init {
            var index = 0
            var blob = ""
            var length = blob.length
            var chunkLength = 47
            var pos = -1
            var key = 61
            var secondBlob = false
            // Each pass fills the next slot, first reading the first blob with key 61, then
            // resetting the state for the second blob with key 87 and an initial chunk length of
            // 33, and stopping once that blob is used up.
            while (true) {
                pos++
                decodedStrings[index++] = decrypt(key, unmask(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    // The char after a chunk gives the next chunk's length, and the pos++ at the
                    // top of the loop steps past it.
                    chunkLength = blob[pos].code
                    continue
                }
                if (secondBlob) break
                blob = ""
                length = blob.length
                chunkLength = 33
                pos = -1
                key = 87
                secondBlob = true
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                // The mask cycles through seven values by position, and because each char is XORed
                // with key XOR mask, running decrypt again with the same key restores the input.
                val mask = when (j % 7) {
                    0 -> 50
                    1 -> 20
                    2 -> 78
                    3 -> 25
                    4 -> 9
                    5 -> 45
                    else -> 85
                }
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

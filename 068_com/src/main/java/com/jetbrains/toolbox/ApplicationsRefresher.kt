/*
 * Refreshes the remote and local application feeds, rebuilds the model from them and publishes an
 * observable checking-for-updates status. Automatic refreshes are throttled to one per 300 seconds
 * after the last feed refresh. Config changes, user requests, log-ins and link installs always
 * fetch. The status goes active during a fetch and returns to idle in a finally block. After a
 * user request, a localized summary of available updates is shown, with its text taken from a
 * string table built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.settings.StorageManager
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ApplicationsRefresher(
    private val locals: LocalApplications,
    private val remotes: RemoteApplicationsAccess,
    private val modelUpdater: ModelUpdater,
    private val modelHolder: ApplicationManagerModelHolder,
    private val storageManager: StorageManager,
    private val updateManager: UpdateManager,
    private val notifications: Notifications,
    private val spaceAccountProvider: SpaceAccountProvider,
    private val timeProvider: TimeProvider = TimeProvider(),
) {

    private val _checkingForUpdates = MutableStateFlow(CheckingForUpdatesStatus.idle)
    val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>
        get() = _checkingForUpdates.asStateFlow()

    /**
     * This starts at construction time, so automatic refreshes in the first 300 seconds after
     * construction take the throttled path.
     */
    private var myLastFeedRefresh: Instant = timeProvider.instantNow()

    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        ApplicationManagerImpl.XmlUtilExa()

        // For example, a WINDOW_SHOWN refresh 120 s after the last feed refresh returns early,
        // while one at 300 s or later proceeds because isBefore is then false.
        if (reason != ModelUpdateReason.CONFIG_CHANGED && reason != ModelUpdateReason.USER_REQUEST &&
            reason != ModelUpdateReason.LOGGED_IN && reason != ModelUpdateReason.INSTALL_VIA_LINK && timeProvider.instantNow().isBefore(myLastFeedRefresh.plusSeconds(
                300)) ) {

            // A throttled reason other than WINDOW_SHOWN or SCHEDULED_UPDATE still asks the model
            // updater for an update, but fetches nothing.
            if (reason != ModelUpdateReason.WINDOW_SHOWN ){
                if (reason != ModelUpdateReason.SCHEDULED_UPDATE) {
                    modelUpdater.doExplicitRequest(reason)
                }
            }


            return
        }

        _checkingForUpdates.value = CheckingForUpdatesStatus(active = true, reason = reason)

        // Only these three reasons zero the stored timestamp before fetching; CONFIG_CHANGED,
        // LOGGED_IN and unthrottled automatic reasons leave it unchanged.
        if (reason == ModelUpdateReason.USER_REQUEST || reason == ModelUpdateReason.WINDOW_SHOWN || reason == ModelUpdateReason.INSTALL_VIA_LINK) {
            storageManager.storage.update { storageNow ->
                storageNow.copy(timestamp = 0)
            }
        }

        try {
            // The time is recorded before fetching, so a fetch that throws still starts a new
            // 300-second throttle window.
            myLastFeedRefresh = timeProvider.instantNow()
            // Both feeds are updated before the model request, so the rebuilt model is built from
            // fresh remote and local data.
            remotes.updateRemoteFeed()
            locals.updateLocalFeed()
            modelUpdater.doExplicitRequest(reason)
            if (reason == ModelUpdateReason.USER_REQUEST) {
                delay(500)

                val currentModel = modelHolder.model.value
                val updatesCount = currentModel.defaultUpdatesCount
                // A positive update count selects a plural form using that count. Otherwise,
                // existing local entries plus a pending update manager update give one message,
                // and anything else gives the fallback message.
                val msg = when {
                    updatesCount > 0 -> i18n.trn(lookupStrings[14], lookupStrings[8], updatesCount.toLong(), updatesCount)
                    currentModel.localEntries.isNotEmpty() && updateManager.hasUpdate() -> i18n.tr(lookupStrings[6])
                    else -> i18n.tr(lookupStrings[5])
                }
                notifications.showInfoMessage(msg)
                spaceAccountProvider.updateOrganizationDetails()
            }
        } finally {
            // This runs on success, exception or cancellation, so observers never see the status
            // stuck as active.
            _checkingForUpdates.value = CheckingForUpdatesStatus.idle
        }
    }

    private companion object {
        // String table decoded once at class initialization.
        private val lookupStrings: Array<String> = decodeTable()

        /**
         * Fills a 15-slot table by reading a length character and then a chunk of that many
         * characters, decoding each chunk and storing it at the next index. Key 19 is used on the
         * first pass and key 61 after that. The table is returned once the offset reaches the
         * source length.
         */
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(15)
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = 7
            var offset = -1
            outer@ while (true) {
                var key = 19
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var pass = -1
                while (true) {
                    val decoded = decode(key, toChars(chunk))
                    when (pass) {
                        0 -> {
                            table[index++] = decoded
                            offset += chunkLength
                            if (offset >= length) {
                                @Suppress("UNCHECKED_CAST")
                                return table as Array<String>
                            }
                            chunkLength = source[offset].code
                        }
                        else -> {
                            table[index++] = decoded
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = source[offset].code
                                continue@outer
                            }
                            source = ""
                            length = "".length
                            chunkLength = 7
                            offset = -1
                        }
                    }
                    key = 61
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    pass = 0
                }
            }
        }

        /**
         * Single-character chunks get an extra XOR with a fixed value before the positional
         * decode.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that cycles through seven
         * values by position.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 82
                    1 -> 115
                    2 -> 101
                    3 -> 36
                    4 -> 108
                    5 -> 113
                    else -> 108
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes repeated lookups of equal strings share one instance.
            return String(chars).intern()
        }
    }
}

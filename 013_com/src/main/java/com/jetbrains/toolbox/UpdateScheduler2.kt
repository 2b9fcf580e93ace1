/*
 * Coordinates update checks. The constructor subscribes six listener objects, each handed this
 * scheduler, to change streams. scheduleCheck uses the shared lastCheck time to choose between
 * launching a full refresh, a lighter task or nothing. subscribe launches a loader that delivers
 * catalogs to the caller's callback.
 */
package com.jetbrains.toolbox

import java.time.Instant

import org.tinylog.Za.ZVk

class UpdateScheduler2(
    private val settings: PatchManager,
    private val updater: ItemSource2,
    private val downloader: ProviderSource,
    diskSource: FileTimestampCache,
    projectsSource: PluginStateManager,
    channelSettingsSource: FileStateStore,
    licenseSource: LicenseSyncManager
) {
    /**
     * Set at construction and on every full check, and read by scheduleCheck.
     */
    private var lastCheck: Instant

    val triggers = EventBus<ActionEvent>()
    fun observeTriggers(): ObservableSource<ActionEvent> = triggers.flow

    fun subscribe(callback: (EntryCatalog) -> Unit) {
        CoroutineLauncher.launch(UpdateStateLoader(this, callback))
    }

    fun scheduleCheck(reason: ActionEvent) {
        // Anything but a user request runs a full check at most once every five minutes
        if (reason == ActionEvent.USER_REQUEST || lastCheck.plusSeconds(5 * 60L) <= Instant.now()) {
            // Reset before launching, so later non-user requests within five minutes take the
            // throttled branch.
            lastCheck = Instant.now()
            CoroutineLauncher.launch(ChannelRefreshTask(this, reason))
        } else {
            // Inside the window these three reasons are dropped, so a WINDOW_SHOWN three minutes
            // after the last full check does nothing, while other reasons go to postCheck.
            if (reason == ActionEvent.WINDOW_SHOWN) return
            if (reason == ActionEvent.SCHEDULED_UPDATE) return
            if (reason == ActionEvent.BEFORE_DOWNLOAD) return

            postCheck(reason)
        }
    }

    private fun postCheck(reason: ActionEvent) {
        CoroutineLauncher.launch(RemoveItemTask(this, reason))
    }

    /**
     * Times downloader.resolve for the reason and logs the elapsed milliseconds and the reason,
     * wrapped in entries 5 and 3 of the string table.
     */
    private fun performCheck(reason: ActionEvent) {
        val start = System.currentTimeMillis()
        downloader.resolve(reason)
        ZVk.Za((strings[5] + (System.currentTimeMillis() - start) + strings[3]) + reason)
    }

    init {
        settings.updates.subscribe(LocalFeedListener(this))
        updater.getUpdates().subscribe(RemoteFeedUpdatedListener(this))
        channelSettingsSource.states.subscribe(ChannelSettingsListener(this))
        projectsSource.stateFlow.subscribe(ProjectsDetectedHandler(this))
        diskSource.updates.subscribe(DiskSizeRecalculatedListener(this))
        licenseSource.changeSubject.subscribe(LicenseChangeNotifier(this))

        // Starting at construction time means non-user requests in the first five minutes do not
        // launch a full check.
        lastCheck = Instant.now()
    }

    companion object {
        private val strings = decodeStrings()

        // The string table is stored as two length-prefixed blocks, each masked with its own key
        private fun decodeStrings(): Array<String?> {
            // Filled in order with the first block's segments and then the second's.
            val result = arrayOfNulls<String>(11)
            var count = 0
            for ((block, firstLength, key) in listOf(Triple("", 6, 115), Triple("", 14, 57))) {
                var length = firstLength
                var position = 0
                while (true) {
                    result[count++] = unmask(key, block.substring(position, position + length).toCharArray())
                    position += length
                    if (position >= block.length) break
                    // After the first segment, each segment's length is the code of the character
                    // just before it, and that character is then skipped.
                    length = block[position].code
                    position++
                }
            }
            return result
        }

        private fun unmask(key: Int, chars: CharArray): String {
            // One-character input gets an extra XOR with 0x50 before the general pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            for (index in chars.indices) {
                // The mask cycles with period 7, so index 8 uses mask 89 and that character is
                // XORed with key xor 89.
                val mask = when (index % 7) {
                    0 -> 41
                    1 -> 89
                    2 -> 114
                    3 -> 97
                    4 -> 23
                    5 -> 82
                    else -> 80
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interned so that equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}

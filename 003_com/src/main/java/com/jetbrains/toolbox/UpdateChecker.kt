/*
 * Decides when update checks run and hands the work to background tasks through Launcher. The
 * constructor attaches observers to the settings, repository, local store, items and session
 * change streams, and each observer is given this checker. checkForUpdates throttles checks using
 * a shared lastCheck timestamp, while performCheck runs the StateProvider check and logs its
 * duration and reason.
 */
package com.jetbrains.toolbox

import java.time.Instant
import org.tinylog.a.W7

class UpdateChecker(
    private val settings: ToolboxInstallManager,
    private val repository: Config,
    private val updater: StateProvider,
    itemsManager: ItemsManager,
    localStore: LocalFileStore,
    sessionManager: SessionManager
) {
    /**
     * Kotlin runs initializers in declaration order, so these subscriptions happen before events
     * and lastCheck below are set.
     */
    init {
        settings.stateObservable.subscribe(SettingsObserver(this))
        repository.changeEvents.subscribe(RepositoryObserver(this))
        localStore.entries.subscribe(UpdaterObserver(this))
        itemsManager.changeEvents.subscribe(ConfigObserver(this))
        sessionManager.changeEvents.subscribe(ConfigStoreObserver(this))
    }

    private val events = ChangeNotifier<UpdateReason>()
    /**
     * Starts at construction time, so non-user checks within the first 300 seconds are throttled.
     */
    private var lastCheck = Instant.now()

    fun getEventState(): Flow<UpdateReason> {
        return events.view
    }

    fun getEvents(): ChangeNotifier<UpdateReason> {
        return events
    }

    private fun scheduleCheck(reason: UpdateReason) {
        Launcher.launch(ScheduleCheckTask(this, reason))
    }

    private fun performCheck(reason: UpdateReason) {
        // Elapsed time is wall-clock milliseconds measured around the synchronous check call.
        val start = System.currentTimeMillis()
        updater.check(reason)
        val end = System.currentTimeMillis()
        W7.i.a(StringBuilder().append(STRINGS[8]).append(end - start).append(STRINGS[2]).append(reason).toString())
    }

    fun checkForUpdates(reason: UpdateReason) {
        val now = Instant.now()
        // checks are throttled to one per 300 seconds unless the user asked for one
        val expiryTimeForNextCheck = lastCheck.plusSeconds(300L)
        // Example: with lastCheck at 10:00:00, a call at 10:03:00 gives an expiry of 10:05:00,
        // which is still after now, so the cache counts as valid; at 10:06:00 it does not.
        val isCachedStillValid = expiryTimeForNextCheck.isAfter(now)
        val ignoreCache = reason == UpdateReason.USER_REQUEST
        // A user request always runs and resets the timer; lastCheck is updated before the task is
        // launched, so calls that arrive meanwhile are throttled.
        if (ignoreCache || !isCachedStillValid) {
            lastCheck = now
            Launcher.launch(PerformCheckTask(this@UpdateChecker, reason))
        } else {
            // Throttled calls for other reasons are deferred through scheduleCheck, while calls
            // for these three reasons are dropped.
            if (reason != UpdateReason.WINDOW_SHOWN && reason != UpdateReason.SCHEDULED_UPDATE && reason != UpdateReason.BEFORE_DOWNLOAD) {
                scheduleCheck(reason)
            }
        }
    }

    fun subscribe(callback: (ItemList) -> Unit) {
        Launcher.launch(UpdateDownloadTask(this, callback))
    }

    companion object {
        // Encoded text pieces, decoded once when the class is loaded
        private val STRINGS: Array<String?> = decodeStrings()

        private fun decodeStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(10)
            var count = 0
            var data = ""
            // The length of each piece comes from the character right after the previous piece;
            // the second data run restarts with its own length and key.
            var chunk = 0x0b
            var key = 127
            var secondPart = false
            var pos = -1
            while (true) {
                pos++
                strings[count++] = unmask(key, toMaskedChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < data.length) {
                    chunk = data[pos].code
                } else if (!secondPart) {
                    secondPart = true
                    data = ""
                    chunk = 0x12
                    key = 36
                    pos = -1
                } else {
                    return strings
                }
            }
        }

        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character pieces get an extra xor before unmasking.
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt cycles every seven characters, and each character is xored with key xor
                // salt.
                val salt = when (index % 7) {
                    0 -> 78
                    1 -> 87
                    2 -> 123
                    3 -> 3
                    4 -> 28
                    5 -> 3
                    else -> 96
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

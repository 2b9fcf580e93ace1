/*
 * Throttles feed update checks and runs them as coroutine tasks through CoroutineLauncher, with
 * requestCheck as the entry point. In init, listeners are subscribed to settings, config, file
 * entries, project updates and session state, and each listener is given this scheduler. lastCheck
 * holds the throttle state and is set at construction and on each check that is not throttled.
 * updateRequests is exposed read-only through requestStream and writable through requests.
 */
package com.jetbrains.toolbox

import java.time.Instant
import org.tinylog.a.W8

class UpdateScheduler2(
    private val settings: AppManager,
    private val store: ConfigSource,
    private val updater: SnapshotSource,
    projects: ProjectListController,
    files: FileStorage,
    session: ToolboxSession,
) {

    private var lastCheck: Instant

    private val updateRequests: EventBus<FeedEvent>
    val requestStream: EntryIndex<FeedEvent>
        get() = updateRequests.readOnly()
    val requests: EventBus<FeedEvent>
        get() = updateRequests

    init {
        // The listeners receive this scheduler before updateRequests and lastCheck are assigned
        // below.
        settings.listeners.subscribe(AppManagerListener(this))

        store.changes.subscribe(ConfigListener(this))

        files.entries.subscribe(EntriesListener(this))
        projects.updates.subscribe(UpdatesListener(this))
        session.stateFlow.subscribe(StateListener(this))

        updateRequests = EventBus<FeedEvent>()
        lastCheck = Instant.now()
    }

    fun requestCheck(event: FeedEvent) {

        // USER_REQUEST is never throttled; any other event within five minutes of lastCheck is
        // throttled, e.g. lastCheck plus 300s is 10:05, now is 10:03, so throttled.
        if (event != FeedEvent.USER_REQUEST && lastCheck.plusSeconds(5L * 60).isAfter(Instant.now())) {
            when (event) {
                // While throttled, these three events are dropped.
                FeedEvent.WINDOW_SHOWN, FeedEvent.SCHEDULED_UPDATE, FeedEvent.BEFORE_DOWNLOAD -> {
                    return
                }

                else -> {
                    // Other throttled events still run, but lastCheck is left unchanged.
                    scheduleCheck(event)
                    return
                }
            }

        }

        // Only checks that are not throttled restart the five-minute window.
        lastCheck = Instant.now()
        CoroutineLauncher.launch(RequestCheckTask(this, event))
    }

    fun addListener(listener: (EntryCollection) -> Unit) {
        CoroutineLauncher.launch(UpdateCheckAction(this, listener))
    }

    private fun scheduleCheck(event: FeedEvent) {
        CoroutineLauncher.launch(PerformCheckTask(this, event))
    }

    /**
     * Measures wall-clock milliseconds around updater.refresh; if refresh throws, nothing is
     * logged.
     */
    private fun performCheck(event: FeedEvent) {
        val started = System.currentTimeMillis()
        updater.refresh(event)
        val duration = System.currentTimeMillis() - started

        val m = strings[6]

        // The message joins table entries 3 and 6 with the duration and the event.
        W8.i.a("${strings[3]}${duration}$m$event")
    }

    companion object {
        // Decodes the obfuscated string table in two passes with different keys
        private val strings: Array<String> = run {
            // Both passes fill the ten slots in order through currentString.
            val s = arrayOfNulls<String>(10)
            var currentString = 0
            var data = ""
            var length = data.length
            var chunk = '\u000f'.code
            var pos = -1
            var key = 105
            var lastPass = false
            while (true) {
                // Each entry's length comes from the char before it: 15 for the first entry of
                // pass one, 7 for the first of pass two.
                pos++
                s[currentString++] = decode(key, toXorChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                // After the first data string, the loop switches to the second data string and
                // key, then stops after that one.
                if (lastPass) break
                data = ""
                length = data.length
                chunk = '\u0007'.code
                pos = -1
                key = 104
                lastPass = true
            }

            @Suppress("UNCHECKED_CAST")
            s as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val ca = s.toCharArray()
            // Single-char entries get an extra xor with 95 before decode.
            if (ca.size < 2) {
                ca[0] = (ca[0].code xor 95).toChar()
            }
            return ca
        }

        private fun decode(xorCharsIn: Int, cArray: CharArray): String {
            var cArray2 = cArray
            var xorChars: Int
            val n2 = cArray2.size.also { xorChars = xorCharsIn }
            for (i2 in 0 until n2) {
                // The key is mixed with a seven-value cycle by index, so index 7 reuses the value
                // for index 0.
                cArray2[i2] = (cArray2[i2].code xor (xorChars xor when (i2 % 7) {
                    0 -> 71
                    1 -> 126
                    2 -> 22
                    3 -> 74
                    4 -> 98
                    5 -> 96
                    else -> 95
                })).toChar()
            }
            val intern = String(cArray2).intern()
            return intern
        }
    }
}

/*
 * Drives automatic updates. scheduleRefresh arms one timer task after a delay between minDelay and
 * maxDelay. refreshItems checks a ChannelState and either stops, hands off to a pending update in
 * connectionMonitor, or starts installs for apps that have updates. The pendingTask field, checked
 * under lock, prevents a second task from being scheduled while one is pending. At construction,
 * the scheduler subscribes to the installer's state changes with a coroutine bound to itself.
 */
package com.jetbrains.toolbox

import c.a.CY
import c.a.DG
import c.a.DT
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.j.A8
import org.tinylog.kotlin.Logger

/**
 * The delay bounds are in milliseconds and default to 5 and 30 minutes.
 */
class UpdateScheduler(
    private val connectionMonitor: UpdateManager2,
    private val settingsManager: SettingsManager,
    private val installer: ApplicationManager,
    private val store: TaskManager,
    private val policy: TaskRegistry,
    private val notifier: ChannelManager,
    private val condition: () -> Boolean,
    private val minDelay: Long = 300000,
    private val maxDelay: Long = 1800000
) {
    /**
     * Non-null while a timer task is scheduled; scheduleRefresh checks and sets it under lock.
     */
    private var pendingTask: TimerTask? = null

    init {
        installer.stateChanges.subscribe(AutoUpdateCheckCoroutine(this, null))
    }

    private val lock = ReentrantLock()
    /**
     * A java.util.Timer runs its tasks one after another on a single background thread.
     */
    private val timer = Timer(strings[7])

    companion object {
        private val strings: Array<String>

        // The string table is kept scrambled and decoded once when the class is loaded.
        init {
            val decoded = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 12
            var offset = -1
            var key = 82
            var lastPart = false
            while (true) {
                offset++
                decoded[count++] = decodeChars(key, prepareChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = 18
                offset = -1
                key = 37
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 26
                    1 -> 78
                    2 -> 126
                    3 -> 62
                    4 -> 64
                    5 -> 127
                    else -> 90
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    private fun launchRefresh() {
        CY.a(DT.a, DG.c(), null, AutoUpdateProgressCoroutine(this, null), 2, null)
    }

    internal suspend fun refreshItems(model: ChannelState, progress: ProgressReporter) {
        // The checks run in order. A false condition stops everything. Next, a pending update in
        // connectionMonitor with automatic updates enabled takes over, and no app is installed in
        // this call.
        if (!this.condition()) {
            Logger.info(strings[13])
            return
        } else if (this.connectionMonitor.hasPendingUpdate() && this.settingsManager.getSettings().toolboxUpdates().isAutomatic()) {
            this.connectionMonitor.checkForUpdates(true)
            return
        } else {
            for (app in model.apps) {
                if (app.canUpdate()) {
                    // Apps that cannot update, or that have no update available, are skipped.
                    val update = app.findUpdate() ?: continue
                    val descriptor = app.getDescriptor()
                    val key = descriptor.getProduct().getName()
                    Logger.info(strings[8] + key + strings[12] + descriptor.getVersion())
                    // An app that already has a task in policy is left alone, so repeated
                    // refreshes don't start a second install for it.
                    if (this.policy.findTask(descriptor) == null) {
                        val task = this.policy.trackItem(descriptor, progress)
                        if (task == null) {
                            Logger.c(strings[2] + key + strings[6])
                            // Returning here, rather than continuing, also skips every remaining
                            // app in this pass.
                            return
                        }
                        this.installer.install(app, update, task, true)
                    }
                }
            }
            return
        }
    }

    private fun scheduleRefresh() {
        this.lock.lock()
        try {
            // An already scheduled refresh takes precedence; the new request is only logged.
            if (this.pendingTask != null) {
                Logger.info(strings[3])
                return
            }
            // Random delay between the minimum and maximum delay, in milliseconds.
            val delayMs = A8.b.a(this.minDelay, this.maxDelay)
            // The delay is split for the log message, e.g. 754000 ms gives 754000 / 60000 = 12
            // minutes and (754000 % 60000) / 1000 = 34 seconds.
            Logger.info(
                strings[14] + (delayMs / 60000) + strings[1] + ((delayMs % 60000) / 1000) + 's'
            )
            val task = StatusCheckTask(this)
            this.timer.schedule(task, delayMs)
            // This is set inside the same lock as the null check, so two concurrent calls cannot
            // both schedule a task.
            this.pendingTask = task
        } finally {
            this.lock.unlock()
        }
    }
}

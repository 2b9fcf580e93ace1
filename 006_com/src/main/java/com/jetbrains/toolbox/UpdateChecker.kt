/*
 * Downloads and installs available updates for items in a model, and starts background checks
 * either when the install pipeline signals a pending check or when a randomly delayed timer task
 * fires. Both triggers end in triggerStart, which launches checkService.runCheck on a coroutine. A
 * ReentrantLock guards scheduledTask so that at most one timer task is pending at a time, and the
 * task clears that slot before it starts a check. Items are handled in order, and a failed
 * download stops the remaining work.
 */
package com.jetbrains.toolbox

import c.a.Cv
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random

class UpdateChecker(
    private val repository: ConfigLoader,
    private val settingsManager: SettingsManager,
    private val pipeline: UpdateInstaller,
    private val checkService: Clock,
    private val resolver: Analytics,
    private val eventSink: EventSink,
    private val enabledCheck: () -> Boolean,
    private val minDelayMs: Long = 5L * 60 * 1000,
    private val maxDelayMs: Long = 30L * 60 * 1000,
) {
    /**
     * Held around every read and write of scheduledTask, since the timer thread clears it while
     * callers may set it.
     */
    private val lock = ReentrantLock()
    private val timer = Timer(strings[3])
    private var scheduledTask: TimerTask? = null

    private fun triggerStart() {
        // GlobalScope ties the coroutine to no owner, so triggerStart returns at once and the
        // check runs independently of this object.
        GlobalScope.launch(Cv.c()) {
            checkService.runCheck(eventSink)
        }
    }

    init {
        // Subscribed once per instance; each emission from pendingCheck starts a new check without
        // waiting for earlier ones.
        pipeline.pendingCheck().subscribe { this.triggerStart() }
    }

    internal suspend fun checkUpdates(model: ItemModel, progress: ProgressReporter) {
        if (!enabledCheck()) {
            Logger.info(strings[4])
            return
        }
        // When the repository reports an update while the snapshot's disabled flag is set, only
        // refreshState runs and no item is downloaded or installed.
        if (this.repository.hasUpdate() && this.settingsManager.snapshot().disabled.isSet()) {
            this.repository.refreshState(restoreIfDisabled = true)
            return
        }
        val installQueue = model.items().filter { it.canUpdate() }
        for (target in installQueue) {
            val status = target.findUpdate()
            // Items with no update found are skipped.
            if (status == null) {
                continue
            }
            val architecture = target.release()
            val platformName = architecture.product().name()
            Logger.info(strings[8] + platformName + strings[2] + architecture.version())
            // Releases already downloaded are skipped and are not installed in this loop.
            if (this.resolver.findDownloaded(architecture) != null) {
                continue
            }
            val downloaded = this.resolver.download(architecture, progress)
            // A failed download ends the loop, so later items in the queue are not tried in this
            // call.
            if (downloaded == null) {
                Logger.c(strings[14] + platformName + strings[13])
                break
            }
            this.pipeline.performInstall(target, status, downloaded, allowUpdates = true)
        }
    }

    private fun scheduleCheck() {
        this.lock.withLock {
            // A task already pending means nothing new is scheduled.
            if (this.scheduledTask != null) {
                Logger.info(strings[6])
                return
            }
            // The upper bound of nextLong is exclusive, so the delay falls in [minDelayMs,
            // maxDelayMs), which is 5 to just under 30 minutes with the defaults. For example,
            // 754321 ms logs as 12 minutes and 34 s, from a remainder of 34321 ms divided by 1000.
            val delayMs = Random.nextLong(this.minDelayMs, this.maxDelayMs)
            val minutes = delayMs / 60000
            val seconds = (delayMs % 60000) / 1000
            Logger.info(strings[10] + minutes + strings[7] + seconds + 's')
            val task = object : TimerTask() {
                override fun run() {
                    // Clearing the slot before triggerStart lets scheduleCheck arm a new task
                    // while this check runs; the lock keeps this write from racing with it.
                    lock.withLock { scheduledTask = null }
                    triggerStart()
                }
            }
            this.timer.schedule(task, delayMs)
            this.scheduledTask = task
        }
    }

    private companion object {
        // Decodes the obfuscated string table.
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(17)
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 12
            var offset = -1
            var key = 43
            var lastPart = false
            // Same chunk walk as in the registry table, here with two segments keyed 43 and then
            // 1.
            while (true) {
                offset++
                table[index++] = decode(key, unmask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = 18
                offset = -1
                key = 1
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x47).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 119
                    1 -> 8
                    2 -> 20
                    3 -> 3
                    4 -> 92
                    5 -> 29
                    else -> 71
                }
                // With key 43, index 0 uses mask 119, so the char is XORed with 92.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

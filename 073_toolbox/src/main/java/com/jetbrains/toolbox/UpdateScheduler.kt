/*
 * Runs automatic app updates on a randomized timer. Installer state changes and each finished
 * check both ask for a new timer, but only one timer task waits at a time. When the task fires, it
 * clears that slot and starts a background job that runs one update check, and the job then
 * schedules the next run. The lock guards only pendingTask, which is shared between callers of
 * scheduleTimer and the timer thread.
 */
package com.jetbrains.toolbox

import c.a.BF
import c.a.BP
import c.a.a
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random
import org.tinylog.kotlin.Logger

class UpdateScheduler(
    private val checker: UpdateManager,
    private val context: SettingsStore2,
    private val updater: ItemInstaller,
    private val stateStore: ProgressTaskManager,
    private val registry: TaskManager,
    private val notifier: StateSource,
    private val enabled: () -> Boolean,
    private val minDelay: Long = 300_000L,
    private val maxDelay: Long = 1_800_000L
) {
    init {
        // Any installer state change requests a timer, including changes caused by this class's
        // own installs; scheduleTimer drops the extra requests.
        updater.getStateChanges().subscribe { scheduleTimer() }
    }

    private val lock = ReentrantLock()
    private val timer = Timer(strings[14])
    private var pendingTask: TimerTask? = null

    private fun startJob() {
        // The block handed to BP.a.a runs one check and then re-arms the timer, so the loop
        // continues even when no installer state change follows.
        BP.a.a(BF.c()) {
            runUpdateCheck(notifier.getCatalog(), stateStore.createProgress())
            scheduleTimer()
        }
    }

    internal suspend fun runUpdateCheck(model: Catalog, progress: ProgressController) {
        if (!enabled()) {
            Logger.b(strings[12])
        } else if (checker.hasPendingUpdate() && context.getSettings().getUpdates().isEnabled()) {
            checker.checkForUpdates(true)
        } else {
            for (app in model.getApplications()) {
                if (!app.canAutoApply()) continue
                val update = app.findUpdate() ?: continue
                val item = app.getCurrentItem()
                val name = item.getSettings().getDisplayName()
                Logger.b(strings[11] + name + strings[9] + item.getChannelId())
                // Items that already have a task in the registry are skipped, so an item already
                // being handled is not submitted again.
                if (registry.findTask(item) == null) {
                    // Every item submitted in one check shares the parent progress that startJob
                    // created.
                    val itemProgress = registry.submit(item, progress)
                    // A null from submit ends the whole check, leaving later applications for the
                    // next scheduled run.
                    if (itemProgress == null) {
                        Logger.d(strings[6] + name + strings[2] + ConstantHolder.constant)
                        return
                    }
                    updater.install(app, update, itemProgress, true)
                }
            }
        }
    }

    private fun scheduleTimer() {
        lock.lock()
        try {
            // While a task is pending, further requests are only logged.
            if (pendingTask != null) {
                Logger.b(strings[13])
                return
            }
            // The upper bound of Random.nextLong is exclusive, so with the defaults the delay runs
            // from 5 minutes up to just under 30 minutes.
            val delay = Random.nextLong(minDelay, maxDelay)
            // A delay of 754000 ms logs 12 minutes and 34 seconds: 754000 / 60000 = 12, and 754000
            // % 60000 = 34000, which divided by 1000 gives 34.
            Logger.b(strings[8] + (delay / 60_000) + strings[7] + (delay % 60_000 / 1_000) + 's')
            val task = object : TimerTask() {
                override fun run() {
                    // Clearing the slot before startJob lets the job's closing scheduleTimer call
                    // schedule the next run instead of being dropped.
                    lock.withLock { pendingTask = null }
                    startJob()
                }
            }
            timer.schedule(task, delay)
            // The lock is still held here, so even if the delay expires at once, run waits on the
            // lock and clears the slot only after this assignment.
            pendingTask = task
        } finally {
            lock.unlock()
        }
    }
    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the length-prefixed chunks of the string table; the second block uses another key.
        private fun decodeStrings(): Array<String> {
            // The 17 slots fill in order, first from the first block and then from the second.
            val decoded = Array<String>(17, init = { "" })
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 47
            var pos = -1
            var key = 61
            var secondBlock = false
            while (true) {
                pos++
                val chunk = data.substring(pos, pos + chunkLength)
                decoded[index++] = decodeString(key, when (chunk.length >= 2) {
                    true -> chunk.toCharArray()
                    else -> chunk.toCharArray().also { it[0] = (it[0].code xor 0x5d).toChar() }
                })
                pos += chunkLength
                if (pos < length) {
                    // Each chunk is followed by a character that gives the length of the next
                    // chunk.
                    chunkLength = data[pos].code
                    continue
                }
                if (secondBlock) break
                secondBlock = true
                data = ""
                length = data.length
                chunkLength = 24
                pos = -1
                key = 79
            }
            return decoded
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (pos < length) {
                val ch = chars[pos]
                val mask: Int
                // This uses the same seven-step XOR cycle as the other string tables, with its own
                // masks and keys.
                when (pos % 7) {
                    0 -> mask = 71
                    1 -> mask = 39
                    2 -> mask = 5
                    3 -> mask = 101
                    4 -> mask = 70
                    5 -> mask = 47
                    else -> mask = 93
                }
                chars[pos] = (ch.code xor (key xor mask)).toChar()
                pos++
            }
            return String(chars).intern()
        }
    }
}

/*
 * Schedules update checks after a random delay and, when they run, walks the default provider's
 * entries to start updates for tools that have one. The constructor registers an EventHandler with
 * the scheduler's trigger observable. checkAfterDelay arms at most one TimerTask under a lock,
 * using pendingTask as the guard. processUpdates registers a download through installer and hands
 * it to dispatcher.startUpdate when settings are inactive or the network state is disabled,
 * otherwise it relaunches through settings.
 */
package com.jetbrains.toolbox

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.random.Random
import org.tinylog.Za.ZVk

/**
 * minDelay and maxDelay are milliseconds, because they are passed straight to Timer.schedule.
 */
class UpdateScheduler(private val settings: ToolManager,
                      private val network: SettingsStore2,
                      private val dispatcher: UpdateManager,
                      private val repository: Environment,
                      private val installer: EntryCache,
                      private val appStore: ProviderSource,
                      scheduler: UpdateScheduler2,
                      private val enabled: () -> Boolean,
                      private val minDelay: Long = 300000,
                      private val maxDelay: Long = 1800000) {
    init {
        scheduler.observeTriggers().addListener(EventHandler(this))
    }

    /**
     * A non-null value means a task is already scheduled; it is read and set only while lock is
     * held.
     */
    private var pendingTask: TimerTask? = null

    private val lock = ReentrantLock()

    private val timer = Timer(strings[16])

    private fun subscribe() {
        dispatcher.addListener(strings[5], TaskCompletionHandler(this))
    }

    private fun processUpdates(catalog: EntryCatalog, task: DownloadTask) {
        val flag = InstalledTool.isDebug()
        if (!enabled()) { ZVk.Zd.Zd(strings[14]); }
        else if (!settings.isActive() || !network.getState().isEnabled()) {
            for (entry in appStore.resolveDefault().listEntries()) {
                if (entry.isUpdatable()) {
                    val update = entry.findUpdate()
                    if (update != null) {
                        val tool = entry.getTool()
                        val channel = tool.info.updateChannel
                        ZVk.Zd.Zd(strings[9] + channel + strings[8] + tool.updateChannel)
                        // A download is registered only when installer has none for this tool, so
                        // a tool already in progress is not started twice.
                        if (installer.findFor(tool) == null) {
                            val download = installer.registerFor(tool, task) ?: run {
                                ZVk.Zd.Zc(strings[2] + channel + strings[1] + BuildInfo.label)
                                // A null from registerFor ends processUpdates entirely and leaves
                                // the remaining entries unvisited.
                                return
                            }
                            dispatcher.startUpdate(entry, update, download, true)
                        }
                    }
                }
                // Without the debug flag the loop stops after the first entry, whether or not that
                // entry had an update.
                if (!flag) {
                    ZVk.Zd.Zd(strings[14])
                    break
                }
            }
        } else { settings.relaunch(true); }
    }

    private fun checkAfterDelay() {
        lock.lock()
        try {
            // Returning early keeps the scheduled tasks to at most one, and the finally block
            // still releases the lock.
            if (pendingTask != null) {
                ZVk.Zd.Zd(strings[0])
                return
            }
            // The lower bound is inclusive and the upper one exclusive; a delay of 754000 logs as
            // 754000 / 60000 = 12 minutes and 754000 % 60000 / 1000 = 34 seconds.
            val delay = Random.nextLong(minDelay, maxDelay)
            ZVk.Zd.Zd(strings[15] + delay / 60000 + strings[13] + delay % 60000 / 1000 + 's')
            val task = ScheduledTimerTask(this)
            timer.schedule(task, delay)
            pendingTask = task
        } finally {
            lock.unlock()
        }
    }

    companion object {
        // String table, stored as length-prefixed XOR-encoded chunks in two blocks
        private val strings: Array<String> = run {
            val result = Array(18) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = ' '.code
            var index = -1
            // The first block decodes with key 28 and the second with key 93.
            var key = 28
            while (true) {
                index++
                result[count++] = decode(key, prepare(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                // The loop ends only once the second block, under key 93, is exhausted.
                if (key == 93) break
                // second block of the table
                encoded = ""
                length = encoded.length
                chunkLength = 17
                index = -1
                key = 93
            }
            result
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks are XORed with 0x24 before decode.
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 38
                    1 -> 3
                    2 -> 41
                    3 -> 29
                    4 -> 115
                    5 -> 118
                    else -> 36
                }
                // For j = 3 under key 28 the mask is 29, so each char is XORed with 28 xor 29 = 1.
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

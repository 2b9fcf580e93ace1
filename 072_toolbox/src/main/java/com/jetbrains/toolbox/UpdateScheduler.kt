/*
 * Schedules and runs background tool updates. Construction subscribes an ActivationHandler to the
 * feed host's state flow. scheduleTimer arms one UpdateTimerTask on a named Timer after a random
 * delay, under a lock. checkForUpdates either delegates to UpdateController or walks the current
 * feed. In the second case it starts silent installs through FeedPresenter and uses TaskRegistry
 * to keep each tool to one install at a time.
 */
package com.jetbrains.toolbox

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random
import org.tinylog.a.W9

internal class UpdateScheduler(
    private val stateStore: UpdateController,
    private val configStore: SettingsManager,
    private val updateManager: FeedPresenter,
    private val channelProvider: TaskTracker,
    private val repository: TaskRegistry,
    private val feedSource: FeedSource,
    feedHost: FeedHost,
    private val enabled: () -> Boolean,
    private val initialDelayMillis: Long = 300_000,
    private val periodMillis: Long = 1800_000
) {

    init {
        // Kotlin runs init blocks and property initializers in declaration order, so lock, timer
        // and timerTask are still unassigned while this subscribe call runs.
        feedHost.getStateFlow().subscribe(
            ActivationHandler(this)
        )
    }

    private val lock = ReentrantLock()
    /**
     * Timer(String) starts one non-daemon thread with this name, and scheduled tasks run on it one
     * at a time.
     */
    private val timer: Timer = Timer(strings[2])
    private var timerTask: TimerTask? = null

    private fun registerCallback() {
        updateManager.runWithProgress(
            strings[6], LockedUpdateAction(this)
        )
    }

    private fun checkForUpdates(feedSnapshot: FeedSnapshot, listener: Listener) {
        if (enabled()) {
            if (stateStore.isActive() && configStore.getState().isAutoUpdateEnabled()) {
                // This path skips the per-bundle loop below entirely.
                stateStore.checkAndUpdate(skipRequest = true)
            } else {
                for (bundle in feedSource.getCurrent().getBundles()) {
                    // Only bundles whose isRestartNeeded is true and whose findBest result is
                    // non-null reach the install step.
                    if (!bundle.isRestartNeeded()) continue
                    val operation: ReleaseMetadata = bundle.findBest() ?: continue
                    val tool = bundle.getTool()
                    val toolId = tool.getData().getId()
                    W9.i.b(strings[3] + toolId + strings[13] + tool.getChannelId())
                    // A tool that already has a registry entry is skipped, so repeated runs do not
                    // start a second install for it.
                    if (repository.getEntry(tool) != null) continue
                    val downloadId: Listener? = repository.attach(tool, listener)
                    // A null from attach ends the whole method, so later bundles in this pass are
                    // left unprocessed.
                    if (downloadId == null) {
                        W9.i.d(strings[4] + toolId + strings[9] + RuntimeInfo.describe())
                        return
                    }
                    updateManager.performInstall(
                        bundle = bundle,
                        operation = operation,
                        downloadID = downloadId,
                        silent = true
                    )
                }
            }
        } else {
            W9.i.b(strings[8])
        }
    }

    private fun scheduleTimer() {
        lock.withLock {
            // While a task is stored, further calls only write strings[14].
            if (timerTask != null) {
                W9.i.b(strings[14])
                return
            }

            // The delay is drawn from the half-open range [initialDelayMillis, periodMillis),
            // which the defaults make 5 to just under 30 minutes; the call throws unless
            // periodMillis is greater than initialDelayMillis.
            val nextSchedule = Random.nextLong(initialDelayMillis, periodMillis)

            // For 754321 ms this writes 12, then strings[15], then 34s: whole minutes, then
            // leftover seconds with the milliseconds dropped.
            W9.i.b(strings[16] + (nextSchedule / 60000) + strings[15] + ((nextSchedule % 60000) / 1000) + "s")

            val timerTask: TimerTask = UpdateTimerTask(this)
            timer.schedule(timerTask, nextSchedule)
            // The field is set only after schedule returns, so if schedule throws, a later call
            // can try again.
            this.timerTask = timerTask
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the encoded string table; each chunk is preceded by its length
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(18)
            var count = 0
            var data = ""
            var length = "".length
            // Eighteen slots are filled over two segments: key 102 starting with a 12-char chunk,
            // then key 116 starting with a 26-char chunk.
            var chunkLength = 12
            var index = -1
            var key = 102
            var lastSegment = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastSegment) break
                data = ""
                length = "".length
                chunkLength = 26
                index = -1
                key = 116
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 47
                    2 -> 107
                    3 -> 60
                    4 -> 5
                    5 -> 76
                    else -> 56
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

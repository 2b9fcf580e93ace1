/*
 * Coordinates background update work. Construction hooks an AutoRefreshAction into the
 * coordinator's state, scheduleCheck arms at most one pending ForwardingTimerTask on a single
 * named Timer, and checkAndUpdate walks the catalog to start upgrades. A pending update, when the
 * keychain setting is on, takes priority over product upgrades. The lock guards the task field, so
 * concurrent calls to scheduleCheck cannot arm two tasks.
 */
package com.jetbrains.toolbox

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.j.AL
import org.tinylog.a.W7

/**
 * Schedules randomized background checks for available product updates.
 */
class UpdateScheduler(
    private val updateState: UpdateManager,
    private val settings: StateManager,
    private val updateManager: AppManager,
    private val registry: AppContext,
    private val releaseSource: TaskRegistry,
    private val catalog: ResultSource,
    coordinator: UpdateCoordinator,
    private val enabled: () -> Boolean,
    private val minDelayMs: Long = 5 * 60 * 1000L,
    private val maxDelayMs: Long = 30 * 60 * 1000L
) {
    /**
     * Runs before lock, timer and task are initialized, since Kotlin runs property initializers
     * and init blocks in declaration order.
     */
    init {
        coordinator.state.addListener(AutoRefreshAction(this))
    }

    private val lock = ReentrantLock()
    private val timer = Timer(strings[5])
    private var task: TimerTask? = null

    private fun registerCallback() {
        updateManager.submitTask(TASK_NAME, RefreshCallback(this))
    }

    private fun checkAndUpdate(download: DownloadTask, entries: EntrySet) {
        if (!enabled()) {
            W7.i.b(QUIET_MESSAGE)
            return
        }

        // When this branch applies, the per-product loop is skipped for this run.
        if (updateState.hasPendingUpdate() && settings.state.isKeychainEnabled()) {
            updateState.applyUpdate(true)
            return
        }

        for (holder in catalog.snapshot().items) {
            val source = holder as VersionSelector
            if (source.hasMatchingOutcome()) {
                // A selector with no built outcome is skipped, and so is one whose version already
                // has an entry in releaseSource, which avoids adding a second task for it.
                val offer = source.buildOutcome() ?: continue
                val version = source.current
                val name = version.raw.name
                W7.i.b("${strings[7]}$name${strings[9]}${version.version}")

                if (releaseSource.findEntry(version) != null) continue
                val launchable = releaseSource.addTaskFor(version, entries)
                // A failed addTaskFor ends the whole run, so later catalog items are not processed
                // this time.
                if (launchable == null) {
                    W7.i.d("${strings[10]}$name${strings[1]}${LogContext.summary()}")
                    return
                }

                updateManager.performUpgrade(source, offer, launchable, true)
            }
        }
    }

    private fun scheduleCheck() {
        lock.lock()
        try {
            val current = task
            // An existing task means a check is already armed; this call leaves that task and its
            // delay untouched.
            if (current != null) {
                W7.i.b(strings[0])
                return
            }

            // The defaults bound the delay to 300000 and 1800000 ms. It is printed as minutes and
            // seconds, e.g. 754000 ms gives 12, then strings[13], then 34 and "s".
            val delay = AL.c.a(minDelayMs, maxDelayMs)
            W7.i.b("${strings[6]}${delay / 60000}${strings[13]}${(delay % 60000) / 1000}s")

            val newTask = ForwardingTimerTask(this)
            // Timer.schedule with a single delay runs the task once on the timer's thread; task is
            // set only after scheduling succeeds.
            timer.schedule(newTask, delay)
            task = newTask
        } finally {
            lock.unlock()
        }
    }

    companion object {
        private val strings = decodeStrings()
        /**
         * Declared after strings so that it is read only after decoding.
         */
        private val TASK_NAME = strings[12]

        private val QUIET_MESSAGE = strings[15]

        // Strings are kept encoded and decoded once when the class is loaded.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(18)
            var count = 0
            count = decodeChunk("", ' ', 114, result, count)
            decodeChunk("", '\u0018', 105, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Each chunk holds length-prefixed segments; the first segment's length is passed separately.
        private fun decodeChunk(data: String, firstLength: Char, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength.code
            var index = 0
            while (true) {
                into[count++] = decode(key, data.substring(index, index + length))
                index += length
                if (index >= data.length) return count
                length = data[index].code
                index++
            }
        }

        /**
         * A single-char segment first gets an XOR with 0x1e; each char i is then XORed with key
         * xor the mask for i % 7, e.g. key 114 at i = 0 gives 114 xor 45 = 95.
         */
        private fun decode(key: Int, segment: String): String {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 45
                    1 -> 59
                    2 -> 44
                    3 -> 83
                    4 -> 22
                    5 -> 99
                    else -> 30
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

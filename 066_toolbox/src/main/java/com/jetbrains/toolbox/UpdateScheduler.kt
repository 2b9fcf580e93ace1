/*
 * Schedules background update checks. Each installer event arms a one-shot timer with a random
 * delay, unless a timer is already pending. When the timer fires, it clears the pending task under
 * the lock and launches checkUpdates in a coroutine. checkUpdates either hands the whole check to
 * checker, or starts install tasks for updatable applications that have no running task. All log
 * texts and the timer name come from strings decoded in the companion.
 */
package com.jetbrains.toolbox

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class UpdateScheduler(
    private val checker: Analytics,
    private val settingsManager: SettingsManager,
    private val installer: ApplicationManager,
    private val context: Notifier,
    private val resolver: TaskRegistry,
    private val eventSource: ResolverContext,
    private val enabledCheck: () -> Boolean,
    private val initialDelay: Long = 300000L,
    private val period: Long = 1800000L,
) {
    /**
     * Guards timerTask, which is touched both by event subscribers and by the timer thread.
     */
    private val lock = ReentrantLock()
    /**
     * One Timer thread runs every scheduled task in turn.
     */
    private val timer = Timer(strings[10])
    private var timerTask: TimerTask? = null

    init {
        installer.events().subscribe {
            scheduleTimer()
        }
    }

    private fun scheduleUpdate() {
        // The model and progress are read when the timer fires, not when it was armed.
        GlobalScope.launch(Dispatchers.c()) {
            checkUpdates(context.currentModel(), eventSource.progress())
        }
    }

    internal suspend fun checkUpdates(model: ApplicationsModel, progress: ProgressHandle) {
        if (!enabledCheck.invoke()) {
            Logger.info(strings[0])
            return
        }

        // When both conditions hold, checker performs the check and the per-application loop is
        // skipped.
        if (checker.hasCurrentItem() && settingsManager.snapshot().save().isEnabled()) {
            checker.checkForUpdates(true)
            return
        }

        for (application in model.items()) {
            if (application.isUpdatable()) {
                val installRequest = application.installRequest()
                    ?: continue

                val payload = application.payload()
                val appName = payload.product().name()
                Logger.info("${strings[13]}$appName${strings[12]}${payload.version()}")
                // A non-null result means a task for this payload already exists, so no second
                // task is started.
                if (resolver.findTask(payload) == null) {
                    val task = resolver.startTask(payload, progress)
                    if (task == null) {
                        Logger.c("${strings[16]}$appName${strings[1]}")
                        // A failed start ends the whole pass, so later applications wait for the
                        // next timer.
                        return
                    }

                    installer.installItem(application, installRequest, task, true)
                }
            }
        }
    }

    private fun scheduleTimer() {
        lock.withLock {
            if (timerTask != null) {
                Logger.info(strings[11])
                return
            }

            // The upper bound is exclusive and must exceed initialDelay. With the defaults the
            // delay lies between 5 minutes and just under 30. For example, 754321 ms is logged as
            // 12 minutes and 34 s.
            val delayMs = Random.nextLong(initialDelay, period)
            Logger.info("${strings[5]}${delayMs / 60_000}${strings[3]}${(delayMs % 60_000) / 1_000}s")
            val task = object : TimerTask() {
                override fun run() {
                    lock.withLock {
                        // The task is cleared before the update runs, so a new event can arm the
                        // next timer during the check.
                        timerTask = null
                    }
                    scheduleUpdate()
                }
            }
            timer.schedule(task, delayMs)
            // This is set while the lock is still held, so even a very short delay cannot clear
            // the task before it is stored.
            timerTask = task
        }
    }

    companion object {
        private val strings: Array<String?>

        init {
            val decoded = arrayOfNulls<String>(17)
            // The first call returns the next free index, and the second call fills the array from
            // that index.
            val count = unpack("", 62, 25, decoded, 0)
            unpack("", 18, 94, decoded, count)
            strings = decoded
        }

        // Each run is a length char followed by that many encoded chars; the first run's length is passed in.
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                out[index++] = decodeString(key, decodeChars(packed.substring(position, position + length)))
                position += length
                // Returns one past the last slot written.
                if (position >= packed.length) {
                    return index
                }
                length = packed[position].code
                position++
            }
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char run gets an extra XOR with 110.
                chars[0] = (chars[0].code xor 110).toChar()
            }

            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (i in 0..<length) {
                val char = chars[i]
                val mask = when (i % 7) {
                    0 -> 18
                    1 -> 97
                    2 -> 27
                    3 -> 103
                    4 -> 20
                    5 -> 112
                    else -> 110
                }

                chars[i] = (char.code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }
}

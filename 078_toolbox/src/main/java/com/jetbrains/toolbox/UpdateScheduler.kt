/*
 * Schedules update checks after a random delay on one named Timer, and a lock guards the pending
 * task so only one check is queued at a time. Construction registers a UserRequestHandler on the
 * checker's reasons, and registerUpdateListener registers an UpdateActionHandler with the
 * downloader; both handlers and UpdateCheckTask receive this scheduler. A check either applies a
 * pending update at once when auto-install is on, or walks the service catalog and hands each
 * resolved item that has a summary and no registered entry to the downloader.
 */
package com.jetbrains.toolbox

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random

import org.tinylog.a.W7

/**
 * Delays are in milliseconds, with defaults of 5 and 30 minutes; Random.nextLong picks from
 * [minDelay, maxDelay) and throws unless maxDelay is greater than minDelay.
 */
class UpdateScheduler(
    private val updateChecker: AppState,
    private val appSettings: UpdateContext,
    private val downloader: ServiceHub,
    private val sourceProvider: ProgressFactory,
    private val serviceLocator: TaskRegistry,
    private val serviceInfo: UpdateService,
    checker: UpdateChecker,
    private val enabledFlag: () -> Boolean,
    private val minDelay: Long = 5 * 60_000,
    private val maxDelay: Long = 30 * 60_000
) {

    companion object {
        private val strings: Array<String>

        init {
            val decoded = ArrayList<String>(18)
            decodeChunks("", 0x18, 116, decoded)
            decodeChunks("", 0x0f, 95, decoded)
            strings = decoded.toTypedArray()
        }

        // Splits the encoded data into chunks; every chunk after the first is preceded by a char holding its length.
        private fun decodeChunks(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var chunkLength = firstLength
            var index = 0
            while (true) {
                into += decode(key, data.substring(index, index + chunkLength))
                index += chunkLength
                if (index >= data.length) return
                chunkLength = data[index].code
                index++
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 2).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 69
                    1 -> 32
                    2 -> 76
                    3 -> 119
                    4 -> 98
                    5 -> 33
                    else -> 2
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * A non-null value means a check is queued, and scheduleNextCheck will not queue another while
     * it is set.
     */
    private var task: TimerTask? = null

    init {
        // Kotlin runs initializers in declaration order, so this runs before lock and timer below
        // are assigned.
        checker.reasons.addListener(UserRequestHandler(this))
    }

    private val lock = ReentrantLock()
    /**
     * Timer(String) starts one non-daemon thread, so all scheduled checks run one after another on
     * it.
     */
    private val timer = Timer(strings[13])

    private fun registerUpdateListener() {
        downloader.registerAction(strings[9], UpdateActionHandler(this))
    }

    private fun checkForUpdates(payload: ResultPayload, context: ExecutionContext) {
        // Check if user allows automatic updates and surface an update if there is an update.
        if (enabledFlag()) {
            // With auto-install on and an update pending, the update is applied and no catalog
            // items are processed in this check.
            if (
                updateChecker.hasPendingUpdate() &&
                appSettings.currentSettings.autoInstallUpdates
            ) {
                updateChecker.applyUpdate(true)
                return
            }

            serviceInfo.catalog.items.forEach {
                if (it.isResolved) {
                    // Items with no summary are skipped; return@forEach moves on to the next item
                    // only.
                    val overview = it.buildSummary() ?: return@forEach
                    val entry = it.current
                    val serviceName = entry.handle.displayName
                    W7.i.b("${strings[17]}$serviceName${strings[7]}${entry.channelId}")
                    // Only entries the locator does not already know get a task, so an item that
                    // is already registered is not started again.
                    if (serviceLocator.findEntry(entry) == null) {
                        val task = serviceLocator.registerTask(entry, context) ?: run {
                            W7.i.d("${strings[14]}$serviceName${strings[6]}${ConstantHolder.label}")
                            // This bare return leaves checkForUpdates entirely, so one failed
                            // registration stops all remaining catalog items.
                            return
                        }
                        downloader.startItemTask(it, overview, task, true)
                    }
                }
            }
            return
        }
        // Reached only when enabledFlag returns false.
        W7.i.b(strings[10])
    }

    /**
     * Register a new timer for scheduled check for updates. If there is an existing check in-flight,
     * this does nothing.
     */
    private fun scheduleNextCheck() {
        lock.withLock {
            if (task != null) {
                W7.i.b("${strings[12]}")
                return
            }
            val delay = Random.nextLong(minDelay, maxDelay)
            // Example: a delay of 754321 ms logs 12 minutes, since 754321 / 60000 = 12, and 34 s,
            // since 34321 / 1000 = 34.
            W7.i.b("${strings[3]}${delay / 60_000}${strings[11]}${delay % 60_000 / 1_000}s")
            // Storing and scheduling both happen under the lock, so a concurrent caller cannot see
            // null and queue a second one-shot task.
            task = UpdateCheckTask(this).also { timer.schedule(it, delay) }
        }
    }
}

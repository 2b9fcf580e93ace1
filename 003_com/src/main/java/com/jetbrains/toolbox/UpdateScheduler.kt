/*
 * Runs automatic update checks on a java.util.Timer. Construction subscribes an
 * UpdateTriggerHandler, built around this scheduler, to the checker's event state. scheduleCheck
 * queues at most one TimerTask, after a random delay between the two bounds, with a lock guarding
 * the pending task. checkUpdates either reconnects a connected session or walks the local app
 * entries, registers requests for updates that are not yet tracked, and starts the install flow.
 * Task names and messages come from a string table built by the file-level decoding functions at
 * the bottom.
 */
package com.jetbrains.toolbox

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.j.AL
import kotlin.jvm.a.vp
import org.tinylog.a.W7

/**
 * The default bounds are 300,000 ms and 1,800,000 ms, which is five and thirty minutes, and
 * scheduleCheck passes them to AL.c.a.
 */
class UpdateScheduler(
    private val updateState: SessionManager2,
    private val settings: SettingsStore,
    private val installer: UpdateManager,
    private val pendingStore: RequestOptions,
    private val resolver: TaskRegistry,
    private val appRegistry: StateProvider,
    checker: UpdateChecker,
    private val enabledFlag: vp<Boolean>,
    private val minDelayMs: Long = 300_000,
    private val maxDelayMs: Long = 1_800_000
) {
    init {
        // Properties and init blocks run in declaration order, so this subscription happens before
        // lock, timer and pendingTask below are initialized.
        checker.eventState.subscribe(UpdateTriggerHandler(this))
    }

    private val lock = ReentrantLock()
    /**
     * A named java.util.Timer runs its tasks one at a time on a single non-daemon thread of that
     * name.
     */
    private val timer = Timer(strings[15])
    /**
     * Read and written only while lock is held; a non-null value means a check is already queued.
     */
    private var pendingTask: TimerTask? = null

    private companion object {
        /**
         * Filled on first use of the class by the file-level decodeStrings below.
         */
        private val strings: Array<String> = decodeStrings()
    }

    private fun registerCallback() {
        // Hands the installer a LockedUpdateAction wrapping this scheduler, under the action name
        // in strings[4].
        installer.submitAction(strings[4], LockedUpdateAction(this))
    }

    private fun checkUpdates(items: ItemList, controller: ProgressController) {
        val buffer = InstalledApp.buffer
        // When the flag is off, the scan is skipped and only the final W7 call runs.
        if (enabledFlag.b()) {
            // A connected session with the setting enabled takes priority: the session is
            // reconnected and no local entry is examined.
            if (updateState.isConnected && settings.state.isEnabled) {
                updateState.reconnect(true)
                return
            }
            val iterator = appRegistry.state.localEntries.iterator()
            // The loop repeats only while the buffer read at the start is non-null.
            do {
                if (!iterator.hasNext()) {
                    return
                }
                val entry = iterator.next()
                if (entry.hasUpdate) {
                    val latest = entry.createSnapshot()
                    // createSnapshot can return null, and such an entry is passed over.
                    if (latest != null) {
                        val current = entry.snapshot
                        val productId = current.settings.productId
                        W7.i.b(strings[7] + productId + strings[6] + current.channelId)
                        // An entry whose current snapshot already has a request in the resolver is
                        // skipped, so repeated checks do not start a second install for it.
                        if (resolver.findByRequest(current) == null) {
                            val request =
                                resolver.registerRequest(current, controller)
                            // A failed registration ends the whole check at once, and later
                            // entries are not visited.
                            if (request == null) {
                                W7.i.d(strings[16] + productId + strings[12] + AppInfo.name)
                                return
                            }
                            installer.runInstallFlow(entry, latest, request, true)
                        }
                    }
                }
            } while (buffer != null)
        }
        W7.i.b(strings[13])
    }

    private fun scheduleCheck() {
        lock.lock()
        try {
            // Because the check and the assignment both happen under the lock, two concurrent
            // callers cannot both schedule a task.
            val scheduled = pendingTask
            if (scheduled != null) {
                W7.i.b(strings[9])
                return
            }
            // Random delay between the minimum and maximum delay
            val max = AL.c.a(minDelayMs, maxDelayMs)
            // For example, a delay of 1,000,000 ms is reported as 16 minutes and 40 seconds.
            val minutes = max / 60_000L
            val seconds = (max % 60_000L) / 1_000L
            W7.i.b(strings[0] + minutes + strings[3] + seconds + 's')
            val task = ScheduleTask(this)
            timer.schedule(task, max)
            // The task is stored only after schedule returns, so pendingTask stays null if
            // schedule throws.
            pendingTask = task
        } finally {
            lock.unlock()
        }
    }
}

// Decodes the string table in two passes, each a run of length-prefixed chunks.
private fun decodeStrings(): Array<String> {
    // Eighteen slots are shared by both passes. The first pass starts with a 26-character chunk
    // and key 39.
    val resultStrings = Array<String>(18) { "" }
    var count = 0
    var source = ""
    var length = source.length
    var chunkLength = 26
    var offset = -1
    var key = 39
    var secondPass = false
    while (true) {
        offset++
        resultStrings[count++] = decodeChunk(key, prepareChunk(source.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = source[offset].code
            continue
        }
        if (secondPass) {
            break
        }
        source = ""
        length = source.length
        // The code of a space is 32, so the second pass starts with a 32-character chunk and key
        // 25.
        chunkLength = ' '.code
        offset = -1
        key = 25
        secondPass = true
    }
    return resultStrings
}

private fun prepareChunk(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x27).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 45
            // Each position's mask is XORed with the pass key before it is applied to the
            // character.
            1 -> 124
            2 -> 76
            3 -> 102
            4 -> 13
            5 -> 44
            else -> 39
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

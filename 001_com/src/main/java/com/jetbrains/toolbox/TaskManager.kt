/*
 * Keeps a registry of in-flight tasks under string ids, so one tool, app, channel or fixed slot
 * never holds two registered progress tasks at once. Exclusive workflows run through runBlock only
 * once the registry is empty. registerTask is the shared path for all tracking methods. It refuses
 * while an exclusive block is running or the id is taken; otherwise it subscribes a removal
 * coroutine, stores a Credential and dispatches the id to the queue exposed as pendingIds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

class TaskManager(private val notifier: RefreshManager) {

    private val queue = StateHolder<String>()

    val pendingIds: StateFlow<String>
        get() = queue.emitter

    /**
     * Maps each task id to a Credential built when the task was registered.
     */
    private val tasks = ConcurrentHashMap<String, Credential>()

    //this flag controls workflows that should run without any other progress in the background
    private val running = AtomicBoolean(false)

    /**
     * This polls every 10 seconds until no task is registered, then raises the running flag for
     * the block's duration. The flag is cleared on both normal and exceptional exit, and any
     * exception is rethrown.
     */
    suspend fun runBlock(block: suspend () -> Unit) {
        while (true) {
            if (tasks.isEmpty()) {
                running.set(true)
                break
            }
            delay(10000)//wait until no task is registered, then run the block
        }
        try {
            block.invoke()
        } catch (ex: Throwable) {
            running.set(false)
            throw ex
        }
        running.set(false)
    }

    fun findCurrentTask(): Credential? {
        // These lookups use fixed ids from the string table rather than an item key.
        return tasks[strings[4]]
    }

    fun findLastTask(): Credential? {
        return tasks[strings[15]]
    }

    /**
     * Keys are built the same way as in registration, so a task tracked through trackItem or
     * showDialog is found here.
     */
    fun findTask(item: InstalledTool): Credential? {
        return tasks[item.itemKey()]
    }

    fun findTask(item: AppDescriptor): Credential? {
        return tasks[item.itemKey()]
    }

    suspend fun startProgress(progress: ProgressController): ProgressController? {
        // A fixed id means only one start progress and one stop progress can be registered at a
        // time.
        return registerTask(strings[1], progress)
    }

    suspend fun stopProgress(progress: ProgressController): ProgressController? {
        return registerTask(strings[14], progress)
    }

    suspend fun showDialog(
        item: InstalledTool,
        message: String,
        type: ProgressMode,
        cancelable: Boolean = true
    ): ProgressController? {
        Logger.a("${strings[13]}$message${strings[3]}${item.installPath}")
        // The progress is created before the registration check, so it exists even when
        // registration is refused.
        val progress = notifier.addTaskNamed(
            message, type, cancelable
        )
        val success = registerTask(item.itemKey(), progress)

        // On refusal, this waits for the newly created progress to complete before returning null.
        // On success, it returns right away.
        success ?: progress.awaitCompletion()
        return success
    }

    suspend fun trackItem(item: InstalledTool, progress: ProgressController): ProgressController? {
        return registerTask(item.itemKey(), progress)
    }

    suspend fun trackChannel(
        item: PatchResult,
        channel: ShellLaunchersEvent,
        progress: ProgressController
    ): ProgressController? {
        return registerTask(item.channelKey(channel), progress)
    }

    private suspend fun registerTask(taskId: String, progress: ProgressController): ProgressController? {
        // The checks run in order, and the exclusive-run check wins over a duplicate id. Either
        // refusal returns null without touching the map or the queue.
        if (running.get()) {
            Logger.b(strings[8])
            return null
        }
        if (tasks.containsKey(taskId)) {
            Logger.b(strings[5] + taskId)
            return null
        }
        // The RemovePendingActionCoroutine is subscribed with this manager and the task id before
        // the task is stored.
        progress.secondaryFlow.subscribe(RemovePendingActionCoroutine(this, taskId))
        // The Credential is built from the progress's title, statusText and isRunning.
        tasks.put(taskId, Credential(progress.title, progress.statusText, progress.isRunning))
        queue.dispatch(taskId)
        return progress
    }

    companion object {
        // string table, decoded once from two packed blobs
        private val strings: Array<String> = mutableListOf<String>().also {
            unpack("", 47, 7, it)
            unpack("", 7, 44, it)
        }.toTypedArray()

        private fun InstalledTool.itemKey(): String {
            // The key joins a prefix, the tool id, a separator and the channel name, so the same
            // tool in two channels gets two distinct keys.
            return "${strings[2]}${settings.id}${strings[6]}$channelName"
        }

        private fun AppDescriptor.itemKey(): String {
            // This key has the same prefix as the InstalledTool key but no channel part.
            return "${strings[2]}$id"
        }

        private fun PatchResult.channelKey(channel: ShellLaunchersEvent): String {
            // Channel keys use their own prefix, so they do not share a key format with item keys.
            return "${strings[7]}${status.id}${strings[12]}${channel.channelId}"
        }

        // each entry after the first is preceded by a char holding its length
        private fun unpack(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var pos = 0
            while (true) {
                out.add(decode(key, prepare(blob.substring(pos, pos + length))))
                pos += length
                if (pos >= blob.length) return
                length = blob[pos].code
                pos++
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char entry gets an extra XOR with 0x6b before decoding.
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // For example, with key 7 and i = 3, the mask is 122, and the char is XORed with
                // 125.
                val mask = when (i % 7) {
                    0 -> 24
                    1 -> 82
                    2 -> 77
                    3 -> 122
                    4 -> 49
                    5 -> 58
                    else -> 107
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

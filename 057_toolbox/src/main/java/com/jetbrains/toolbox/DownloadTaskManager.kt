/*
 * Tracks running download and install tasks in a concurrent map keyed by string ids, and refuses a
 * new registration while an exclusive block runs or when the id is already taken. Each public
 * report or schedule call derives a key from an item, a channel or a fixed table entry, then hands
 * it to registerTask. That stores an ActionRequest snapshot of the reporter and subscribes to its
 * close signal, so the entry disappears when the reporter closes. Every add and every removal
 * emits the id on taskIds, and runExclusive waits for the map to empty before raising the flag
 * that blocks registration.
 */
package com.jetbrains.toolbox

import c.a.Cv
import com.jetbrains.toolbox.model.ToolboxItem
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class DownloadTaskManager(private val client: Dialogs) {
    /**
     * Emits a task id both when it is added and when it is removed, so subscribers must re-read
     * the map to tell which happened.
     */
    private val taskIds = Signal<String>()
    /**
     * Set only inside runExclusive; while it is true, registerTask rejects every id.
     */
    private val busy: AtomicBoolean = AtomicBoolean(false)
    private val tasks = ConcurrentHashMap<String, ActionRequest>()


    /**
     * Loops until no task is registered, then holds the busy flag for the whole of block; the
     * finally clears it even when block throws, otherwise every later registration would keep
     * returning null.
     */
    suspend fun runExclusive(block: suspend () -> Unit) {
        while (!tasks.isEmpty()) {
            Cv.a(10000)
        }
        busy.set(true)
        try {
            block()
        } finally {
            busy.set(false)
        }
    }

    fun getPrimaryTask(): ActionRequest? {
        return tasks[STRINGS[16]]
    }

    fun getSecondaryTask(): ActionRequest? {
        return tasks[STRINGS[6]]
    }

    /**
     * Uses the same key formula as scheduleItem and reportItemProgress, so a lookup finds the
     * entry registered for that item and channel.
     */
    fun getTask(item: FeedItem): ActionRequest? {
        return tasks[taskKey(item)]
    }

    fun getTask(item: ToolboxItem): ActionRequest? {
        return tasks[taskKey(item)]
    }

    suspend fun reportProgress(progress: ProgressReporter): ProgressReporter? {
        return registerTask(CURRENT_TASK, progress)

    }

    suspend fun reportDone(progress: ProgressReporter): ProgressReporter? {
        return registerTask(DONE_ACTION, progress)
    }

    suspend fun scheduleItem(
        item: FeedItem,
        message: String,
        type: ProgressMode,
        cancelable: Boolean = true
    ): ProgressReporter? {
        Logger.a("${STRINGS[10]}$message${STRINGS[9]}${item.installPath}")
        // The dialog is opened before registration, so a rejected id leaves an open reporter that
        // must be closed here.
        val progress = client.showProgress(message, type, cancelable)
        val reporter = registerTask(taskKey(item), progress)
        // registerTask returns null before subscribing, so closing this reporter does not remove
        // the task that already holds the key.
        if (reporter == null) progress.close()
        return reporter
    }

    suspend fun reportItemProgress(item: FeedItem, progress: ProgressReporter): ProgressReporter? {
        return registerTask(taskKey(item), progress)
    }

    suspend fun reportChannelProgress(
        item: ResolvedItem2,
        channel: Channel,
        progress: ProgressReporter
    ): ProgressReporter? {
        return registerTask(channelKey(item, channel), progress)
    }

    fun getTaskIds(): Subscribable<String> {
        return taskIds.asSubscribable()
    }


    private fun taskKey(item: FeedItem): String {
        // Includes channelId, so two feed items with the same baseItem.id on different channels
        // get distinct keys and can run at once.
        return "${STRINGS[15]}${item.baseItem.id}${STRINGS[14]}${item.channelId}"
    }

    private fun taskKey(item: ToolboxItem): String {
        return "${STRINGS[2]}${item.id}"
    }

    private fun channelKey(item: ResolvedItem2, channel: Channel): String {
        // Shares the prefix of the FeedItem key but uses a different separator entry between the
        // id and the channel id.
        return "${STRINGS[15]}${item.payload.id}${STRINGS[13]}${channel.channelId}"
    }

    private suspend fun registerTask(taskId: String, progress: ProgressReporter): ProgressReporter? {
        if (busy.get()) {
            Logger.b(STRINGS[0])
            return null
        }

        // Checked after the busy test; a duplicate id is logged and refused without touching the
        // existing entry.
        if(tasks.containsKey(taskId)){
            Logger.b("${STRINGS[4]}$taskId")
            return null
        }

        // On close, the entry is removed and the id is emitted again, which is the only way a
        // registered task leaves the map.
        progress.closeSignal.subscribe {
            tasks.remove(taskId)
            taskIds.emit(taskId)
        }

        // Stores a copy of message, mode and cancelable taken now, not the reporter itself.
        tasks[taskId] = ActionRequest(progress.message, progress.mode, progress.cancelable)
        taskIds.emit(taskId)

        return progress
    }


    companion object {
        /**
         * Companion properties initialize in declaration order, so this table must come before the
         * two keys read from it below.
         */
        private val STRINGS: Array<String> = decodeStrings()
        private val CURRENT_TASK = STRINGS[1]
        private val DONE_ACTION = STRINGS[11]

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '0'.code
            var position = -1
            var key = 6
            var lastBlock = false
            while (true) {
                position++
                strings[count++] = decode(key, mask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (lastBlock) break
                lastBlock = true
                data = ""
                length = data.length
                chunk = '\u0006'.code
                position = -1
                key = 59
            }
            return strings as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key xor a salt that cycles through seven values by index, so index 7
         * reuses the salt of index 0; the interned result is shared across equal strings.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 18
                    1 -> 9
                    2 -> 115
                    3 -> 112
                    4 -> 100
                    5 -> 74
                    else -> 5
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

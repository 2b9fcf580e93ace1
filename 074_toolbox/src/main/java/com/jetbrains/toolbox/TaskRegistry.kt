package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks long-running operations so the UI can show their progress.
 *
 *
 * This class maintains two collections:
 * - A queue that notifies subscribers of newly added task IDs
 * - A map of task IDs to their channel info
 *
 *
 * Tasks are identified by keys built from their corresponding item.
 */

internal class TaskRegistry {
    /** Reporter used to create and manage tasks through the progress UI. */
    private val dispatcher: TaskManager

    /**
     * Helper that notifies subscribers when task IDs are added to the queue.
     *
     */
    private val taskQueue: ScopeHelper<String>

    /** When true, no new tasks can be registered (set while [runExclusive] runs its action). */
    private val paused: AtomicBoolean

    /**
     * Map of task IDs to their channel info.
     */
    private val tasks: ConcurrentHashMap<String, ChannelInfo>

    constructor(reporter: TaskManager) {
        taskQueue = ScopeHelper<String>()
        paused = AtomicBoolean(false)
        tasks = ConcurrentHashMap<String, ChannelInfo>()
        this.dispatcher = reporter
    }

    /**
     * Runs an action while ensuring no other tasks are active.
     *
     *
     * Waits for all existing tasks to complete, blocks new task registration,
     * runs the provided action, then allows tasks to resume.
     *
     * @param action The action to execute exclusively
     */
    suspend fun runExclusive(action: suspend () -> Unit) {
        // Poll every 10 seconds until no task is registered
        while (!tasks.isEmpty()) {
            delay(10_000L)
        }
        paused.set(true)
        try {
            action()
        } finally {
            paused.set(false)
        }
    }

    /**
     * Returns the channel info for the running task, or null if not found.
     */
    val runningTask: ChannelInfo?
        get() = tasks.get(s[13])

    /**
     * Returns the channel info for the pending task, or null if not found.
     */
    val pendingTask: ChannelInfo?
        get() = tasks.get(s[0])

    /**
     * Returns the channel info for a task associated with the given item, or null.
     *
     * @param item The toolbox item to find the task for
     * @return The task's channel info, or null if no task exists for this item
     */
    fun findTask(item: ToolboxItem): ChannelInfo? {
        return tasks.get(itemKey(item))
    }

    /**
     * Returns the channel info for a task associated with the given feed item record, or null.
     *
     * @param feedItem The record item to find the task for
     * @return The task's channel info, or null if no task exists for this item
     */
    fun findTaskByRecord(feedItem: FeedItem): ChannelInfo? {
        return tasks.get(recordKey(feedItem))
    }

    /**
     * Tracks a progress task for the given item.
     *
     * @param item The item associated with the task
     * @param progress reporter to track
     * @return the reporter used by the task or null if the task could not be tracked because another task with the same id is running or registry was paused
     */
    suspend fun trackItem(item: ToolboxItem, progress: ProgressReporter): ProgressReporter? {
        return addTask(itemKey(item), progress)
    }

    /**
     * Tracks a progress task for the given channel of a segment.
     *
     * @param service The segment the channel belongs to
     * @param channel The channel to track
     * @param progress reporter to track
     * @return the reporter used by the task or null if the task could not be tracked because another task with the same id is running or registry was paused
     */
    suspend fun trackChannel(
        service: Segment,
        channel: Channel,
        progress: ProgressReporter
    ): ProgressReporter? {
        return addTask(channelKey(service, channel), progress)
    }

    /**
     * Tracks a global progress task.
     *
     *
     * Some global tasks may not have an associated item, so they are tracked
     * using a static string.
     *
     * @param progress reporter to track
     * @return the reporter used by the task or null if the task could not be tracked because another task with the same id is running or registry was paused
     */
    suspend fun trackProgress(progress: ProgressReporter): ProgressReporter? {
        return addTask(s[8], progress)
    }

    /**
     * Tracks another global progress task.
     *
     *
     * Some global tasks may not have an associated item, so they are tracked
     * using a static string.
     *
     * @param progress reporter to track
     * @return the reporter used by the task or null if the task could not be tracked because another task with the same id is running or registry was paused
     */
    suspend fun trackNextProgress(progress: ProgressReporter): ProgressReporter? {
        return addTask(s[2], progress)
    }

    /**
     * Creates a new progress task for the given item and registers it.
     *
     * @param item The item to associate with the task
     * @param message The task description shown in the UI
     * @param type The type of long-running task
     * @param cancelable Whether the task can be cancelled by the user
     * @return A reporter for the new task or null if task could not be created
     */
    suspend fun startTask(
        item: ToolboxItem,
        message: String,
        type: FetchMode,
        cancelable: Boolean = true
    ): ProgressReporter? {
        Logger.a(s[6] + message + s[3] + item.filePath)
        val progress: ProgressReporter = dispatcher.startTask(message, type, cancelable)
        val progressToStart: ProgressReporter? = addTask(itemKey(item), progress)
        if (progressToStart == null) {
            progress.finish()
        }
        return progressToStart
    }

    val taskIds: Subscribable<String>
        /**
         * Returns a subscribable that emits task IDs as they are added to the queue.
         *
         * @return Subscribable that pushes task IDs when tasks are queued
         */
        get() = taskQueue.getSubscriptions()

    internal suspend fun addTask(key: String, progress: ProgressReporter): ProgressReporter? {
        if (paused.get()) {
            Logger.b(s[14])
            return null
        }
        if (tasks.containsKey(key)) {
            Logger.b(s[10] + key)
            return null
        }
        progress.completion.subscribe { tasks.remove(key) }
        tasks.put(key, ChannelInfo(progress.message, progress.type, progress.cancelable))
        taskQueue.dispatch(key)
        return progress
    }

    /**
     * Generates a unique key for an item's task.
     *
     * @param item The item to generate a key for
     * @return A unique string key for the item
     */
    private fun itemKey(item: ToolboxItem): String {
        return s[1] + item.feedItem.id + s[7] + item.build
    }

    /**
     * Generates a unique key for a feed item record's task.
     *
     * @param item The record to generate a key for
     * @return A unique string key for the record
     */
    private fun recordKey(item: FeedItem): String {
        return s[16] + item.id
    }

    /**
     * Generates a unique key for a channel progress task.
     *
     * @param item the segment the channel belongs to
     * @param channel the channel to track
     * @return A unique string key for the channel's task
     */
    private fun channelKey(item: Segment, channel: Channel): String {
        return s[1] + item.feedItem.id + s[5] + channel.id
    }

    companion object {
        private val s: Array<String>

        init {
            val strings = arrayOfNulls<String>(17)
            var index = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 7
            var offset = -1
            outer@ while (true) {
                var key = 35
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var secondPart = false
                while (true) {
                    strings[index++] = decodeString(key, decodeChars(chunk))
                    offset += chunkLength
                    if (offset < dataLength) {
                        chunkLength = data[offset].code
                        if (!secondPart) {
                            continue@outer
                        }
                    } else if (secondPart) {
                        break@outer
                    } else {
                        data = ""
                        dataLength = data.length
                        chunkLength = 15
                        offset = -1
                    }
                    key = 92
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    secondPart = true
                }
            }
            s = strings as Array<String>
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x47).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, encoded: CharArray): String {
            for (i in encoded.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 61
                    2 -> 96
                    3 -> 64
                    4 -> 8
                    5 -> 37
                    else -> 71
                }
                encoded[i] = (encoded[i].code xor (key xor mask)).toChar()
            }
            return String(encoded).intern()
        }
    }
}

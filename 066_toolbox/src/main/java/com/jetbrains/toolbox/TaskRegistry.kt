/*
 * Tracks running operations by string ID so that an ID already present is refused and nothing new
 * is admitted while an exclusive block runs. All startTask, finishTask and promptAndRun overloads
 * go through registerTask, either with an ID built from an item or with a fixed table entry. On
 * success, registerTask stores an ArtifactInfo holding the reporter's actions and emits the ID on
 * taskIds. A subscription on the reporter's state updates later removes the entry and emits the ID
 * again. runWhenIdle polls until the map is empty, then sets the idle flag that makes registerTask
 * refuse.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Defaults2
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class TaskRegistry(
    private val notifier: Notifier,
) {
    /**
     * Keyed by task ID. An entry stays here until the reporter's state-update subscription removes
     * it.
     */
    private val tasks = ConcurrentHashMap<String, ArtifactInfo>()
    /**
     * An ID is emitted both on registration and on removal, so subscribers must check tasks to
     * tell which happened.
     */
    private val taskIds = MutableEventFlow<String>()
    /**
     * True only while runWhenIdle's block runs, and reset in finally even if the block throws.
     */
    private val idle = AtomicBoolean(false)

    /** Waits until no task is registered, then refuses new registrations while [block] runs. */
    suspend fun runWhenIdle(block: suspend () -> Unit) {
        // Polls every ten seconds, so the block can start up to ten seconds after the last task is
        // removed. Tasks registered during the wait keep it waiting.
        while (!tasks.isEmpty()) {
            delay(10_000)
        }
        idle.set(true)
        try {
            block()
        } finally {
            idle.set(false)
        }
    }

    /**
     * Looks up a fixed ID from the table rather than one built from an item.
     */
    fun findTask(): ArtifactInfo? = tasks[strings[13]]

    fun getPendingTask(): ArtifactInfo? = tasks[strings[14]]

    /**
     * Uses the same key builder as startTask(item) and promptAndRun, so it finds the task for that
     * exact item and build.
     */
    fun findTask(item: InstalledItem): ArtifactInfo? = tasks[taskKey(item)]

    fun findTask(item: Defaults2): ArtifactInfo? = tasks[taskKey(item)]


    suspend fun startTask(progress: ProgressReporter): ProgressReporter? {
        return registerTask(taskId = strings[4], progress = progress)
    }

    suspend fun finishTask(progress: ProgressReporter): ProgressReporter? {
        return registerTask(taskId = strings[16], progress = progress)
    }

    suspend fun promptAndRun(
        item: InstalledItem,
        message: String,
        type: ProgressMode,
        cancelable: Boolean = true,
    ): ProgressReporter? {
        Logger.a(strings[5] + message + strings[10] + item.key)
        // The progress UI is created before registration. If registration is refused, it is closed
        // here so it does not stay shown untracked.
        val progress = notifier.showProgress(message, type, cancelable)
        val tracked = registerTask(taskKey(item), progress)
        if (tracked == null) progress.close()
        return tracked
    }

    suspend fun startTask(
        item: InstalledItem,
        progress: ProgressReporter,
    ): ProgressReporter? {
        return registerTask(taskId = taskKey(item), progress = progress)
    }

    suspend fun startTask(
        item: ChannelSnapshot,
        channel: Channel2,
        progress: ProgressReporter,
    ): ProgressReporter? {
        return registerTask(taskId = taskKey(item, channel), progress = progress)
    }

    private fun taskKey(item: InstalledItem): String {
        // The key combines details id and buildNumber, so two builds of one product get separate
        // tasks.
        return strings[0] + item.details.id + strings[11] + item.buildNumber
    }

    private fun taskKey(item: Defaults2): String {
        return strings[3] + item.id
    }

    private fun taskKey(
        item: ChannelSnapshot,
        channel: Channel2,
    ): String {
        // Joins config id and channel id, so one snapshot can have a separate task per channel.
        return strings[3] + item.config.id + strings[7] + channel.id
    }

    fun getTaskIds(): EventFlow<String> = taskIds.asEventFlow()

    internal suspend fun registerTask(
        taskId: String,
        progress: ProgressReporter,
    ): ProgressReporter? {
        // Refusals return null instead of throwing, and the reporter is not stored. Callers must
        // check for null.
        if (idle.get()) {
            Logger.b(strings[2])
            return null
        }
        if (tasks.containsKey(taskId)) {
            Logger.b(strings[15] + taskId)
            return null
        }
        // The subscription is attached before the entry is stored, so the removal handler exists
        // as soon as the task becomes visible.
        progress.stateUpdates().subscribe {
            tasks.remove(taskId)
            taskIds.emit(taskId)
        }
        // Stores the reporter's close, display-text and update actions, so code holding only
        // findTask's result can act on the running task.
        tasks[taskId] = ArtifactInfo(
            closeHandle = progress.closeAction(),
            setDisplayText = progress.displayTextAction(),
            update = progress.updateAction(),
        )
        taskIds.emit(taskId)
        return progress
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /** Reads the packed table of length-prefixed chunks and decodes each chunk. */
        private fun decodeStrings(): Array<String> {
            // Slots are filled in order across two blocks. The next chunk's length is read from
            // the character that follows each chunk.
            val result = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var key = 17
            var chunkLength = 6
            var position = -1
            var secondBlock = false
            while (true) {
                position++
                result[count++] = decode(key, unmask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < data.length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondBlock) break
                data = ""
                key = 97
                chunkLength = 28
                position = -1
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-character chunks get this extra xor.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters. For example, with key 17, index 0 is
                // xored with 17 xor 30 = 15.
                val mask = when (index % 7) {
                    0 -> 30
                    1 -> 62
                    2 -> 4
                    3 -> 20
                    4 -> 6
                    5 -> 59
                    else -> 86
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded texts share one pooled String instance.
            return String(chars).intern()
        }
    }
}

/*
 * Keeps a registry of running tasks keyed by strings built from items, manifests, products and
 * channels, so each key has at most one registered task at a time. Every register overload ends in
 * the internal register, which refuses a task while awaitIdle holds the busy flag or when its key
 * is already present. Otherwise it stores a ShortcutEntry and removes it when the progress signals
 * finished. Each add and each removal emits the key on taskIds, which callers watch through
 * getTaskIds.
 */
package com.jetbrains.toolbox

import c.a.BD
import com.jetbrains.toolbox.serialization.AppManifest
import org.tinylog.b.VX
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class TaskManager(private val dispatcher: ProgressTaskManager) {

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the encoded string table in two passes over the packed data.
        private fun decodeStrings(): Array<String> {
            val result = Array(17) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 4
            var key = 65
            var pos = -1
            var lastPart = false
            while (true) {
                pos++
                result[index++] = decode(key, scramble(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = 6
                key = 46
                pos = -1
                lastPart = true
            }
            return result
        }

        private fun scramble(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 95
                    1 -> 39
                    2 -> 116
                    3 -> 4
                    4 -> 33
                    5 -> 73
                    else -> 29
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Gets a key both when a task is added and when it finishes, so a listener has to check tasks
     * to tell which of the two happened.
     */
    private val taskIds = MutableFlow<String>()
    /**
     * True only while awaitIdle runs its block, and register refuses every new task during that
     * time.
     */
    private val busy = AtomicBoolean(false)
    private val tasks = ConcurrentHashMap<String, ShortcutEntry>()

    val defaultTask: ShortcutEntry?
        get() {
            return tasks[strings[4]]
        }

    val currentTask: ShortcutEntry?
        get() {
            return tasks[strings[16]]
        }

    fun findTask(item: InstalledItem): ShortcutEntry? {
        return tasks[keyFor(item)]
    }

    fun findTask(builtinDef: AppManifest): ShortcutEntry? {
        return tasks[keyFor(builtinDef)]
    }

    /**
     * holdLock and holdExecution register under fixed keys, so a second caller gets null until the
     * first controller finishes.
     */
    suspend fun holdLock(progress: ProgressController): ProgressController? {
        return register(strings[10], progress)
    }

    suspend fun holdExecution(progress: ProgressController): ProgressController? {
        return register(strings[12], progress)
    }

    suspend fun perform(item: InstalledItem, message: String, type: TaskPriority, cancelable: Boolean = true): ProgressController? {
        VX.j.a("${strings[5]}$message${strings[11]}${item.installPath}")
        val tracker = dispatcher.startTask(message, type, cancelable)
        // A null result means the key was taken or the manager was busy. The tracker that was
        // already started is then awaited rather than returned.
        val reg = register(keyFor(item), tracker)
        if (reg == null) {
            tracker.awaitFinish()
        }
        return reg
    }

    suspend fun register(item: InstalledItem, progress: ProgressController): ProgressController? {
        return register(keyFor(item), progress)
    }

    suspend fun register(item: Product, channel: Channel, progress: ProgressController): ProgressController? {
        return register(keyFor(item, channel), progress)
    }

    suspend fun awaitIdle(block: suspend () -> Unit) {
        // Loops until no task is registered, calling BD.a(10000) between checks.
        while (!tasks.isEmpty()) {
            BD.a(10000)
        }
        busy.set(true)
        try {
            block()
        } finally {
            // Cleared in finally so that an exception from block cannot leave register refusing
            // tasks.
            busy.set(false)
        }
    }

    internal suspend fun register(taskId: String, progress: ProgressController): ProgressController? {
        if (busy.get()) {
            VX.j.c(strings[2])
            return null
        }
        if (tasks.containsKey(taskId)) {
            VX.j.c("${strings[9]}$taskId")
            return null
        }
        // The listener removes the entry under the same key it was stored with, so the key can be
        // registered again once this progress finishes.
        progress.finished().subscribe {
            tasks.remove(taskId)
            taskIds.emit(taskId)
        }
        // isShowing is read once here, so the entry holds the visibility the progress had at
        // registration.
        tasks[taskId] = ShortcutEntry(progress.taskId, progress.taskName, progress.isShowing())
        taskIds.emit(taskId)
        return progress
    }

    fun getTaskIds(): ReadOnlyFlow<String> {
        return taskIds.asReadOnly()
    }

    private fun keyFor(item: InstalledItem): String {
        // For an item with settings id A on channel B, the key is strings[15] + A + strings[14] +
        // B. The Product overload differs only in using strings[13] as the separator.
        return strings[15] + item.settings.id + strings[14] + item.channelId
    }

    private fun keyFor(def: AppManifest): String {
        return strings[7] + def.appId
    }

    private fun keyFor(item: Product, channel: Channel): String {
        return strings[15] + item.settings.id + strings[13] + channel.id
    }
}

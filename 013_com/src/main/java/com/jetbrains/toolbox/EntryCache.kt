/*
 * Keeps a lock-guarded map from composed names to DialogOption values built from download tasks.
 * It refuses a duplicate name, and it refuses any registration while the closed flag is set. Each
 * successful put subscribes an EntryRemover to the task's stop observable and then fires the
 * change bus. runWhenEmpty waits until the map is empty, sets the closed flag for the duration of
 * its action and then clears it. Names join entries of the companion string table with tool,
 * product or context fields.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.Za.ZVk

class EntryCache(private val factory: Environment) {
    private val entries: EventBus<Unit>
    private val lock: ReentrantLock
    private val closed: AtomicBoolean
    private val sessions: MutableMap<String, DialogOption>

    init {
        lock = ReentrantLock()
        closed = AtomicBoolean(false)
        sessions = mutableMapOf<String, DialogOption>()
        entries = EventBus()
    }

    val changes: ObservableSource<Unit>
        get() = entries.flow

    fun runWhenEmpty(action: () -> Unit) {
        // Wait until nothing is registered, then refuse new registrations while the action runs
        while (true) {
            val empty = lock.withLock {
                if (sessions.isEmpty()) {
                    closed.set(true)
                    true
                } else false
            }
            if (empty) break
        }
        action()
        lock.withLock { closed.set(false)}
    }

    fun findPrimary(): DialogOption? = lookup(strings[7])

    fun findSecondary(): DialogOption? = lookup(strings[10])

    fun findFor(tool: InstalledTool): DialogOption? = lookup(nameOf(tool))

    fun findByKey(product: ProductInfo2): DialogOption? = lookup(nameOfKey(product))

    fun register(task: DownloadTask): DownloadTask? = put(strings[5], task)

    fun registerDefault(task: DownloadTask): DownloadTask? = put(strings[1], task)

    fun registerFor(tool: InstalledTool, task: DownloadTask): DownloadTask? = put(nameOf(tool), task)

    fun registerRecord(context: ActionContext, task: DownloadTask): DownloadTask? = put(nameOfRecord(context), task)

    /**
     * Logs the name and the tool path, creates the task through factory, and registers it under
     * the tool's composed name. notifyChanged runs only when put returned null, meaning the cache
     * was closed or the name was already taken.
     */
    fun open(tool: InstalledTool, name: String, status: DownloadStatus, enabled: Boolean = true): DownloadTask? {
        ZVk.Zd.Za(strings[3] + name + strings[16] + tool.path)
        val task = factory.createTask(name, status, enabled)
        val registered = put(nameOf(tool), task)
        if(registered == null)
            task.notifyChanged()
        return registered
    }

    private fun nameOf(tool: InstalledTool): String = strings[17] + tool.info.name + strings[6] + tool.updateChannel

    private fun nameOfKey(product: ProductInfo2): String = strings[9] + product.name

    private fun nameOfRecord(context: ActionContext): String = strings[17] + context.target.name + strings[18] + context.settings.id

    private fun lookup(name: String): DialogOption? = lock.withLock { sessions[name] }

    /**
     * Returns the given task on success. Returns null when closed or when the name exists, and in
     * that case the existing entry is left untouched.
     */
    private fun put(name: String, task: DownloadTask): DownloadTask? {
        lock.withLock {
            if (closed.get()) {
                ZVk.Zd.Zb(strings[12])
                return null
            }
            if (sessions.containsKey(name)) {
                ZVk.Zd.Zb(strings[4] + name)
                return null
            }
            // Subscribes before storing, and hands the EntryRemover this cache, the name and the
            // task.
            task.stopObservable.subscribe(EntryRemover(this, name, task))
            // The stored value is built from fileName, url and isPaused as they are at
            // registration time.
            sessions[name] = DialogOption(task.fileName, task.url, task.isPaused)
            // Notifies the change bus only after the entry is in the map.
            entries.runAction()
            return task
        }
    }

    companion object {
        // Each block holds length-prefixed chunks; the first chunk's length is given alongside
        @Suppress("UNCHECKED_CAST")
        private val strings = arrayOfNulls<String>(20).also { table ->
            var count = 0
            // Two packed blocks fill the table in turn, and each has its own first-chunk length
            // and key. count carries over between them, so the second block's entries follow the
            // first's.
            for ((data, firstLength, key) in listOf(Triple("", 4, 83), Triple("", 2, 60))) {
                var length = firstLength
                var index = 0
                while (true) {
                    table[count++] = getString(key, toChars(data.substring(index, index + length)))
                    index += length
                    if (index >= data.length) break
                    length = data[index].code
                    index++
                }
            }
        } as Array<String>

        private fun getString(key: Int, chars: CharArray): String {
            var index = 0
            while (index < chars.size) {
                // Position i is XORed with the key and with the mask for i % 7. For example, i = 8
                // gives 1, so the mask is 49.
                chars[index] = (chars[index].code xor (key xor when (index % 7) {
                    0 -> 127
                    1 -> 49
                    2 -> 10
                    3 -> 52
                    4 -> 75
                    5 -> 3
                    else -> 107
                })).toChar()
                index += 1
            }
            return String(chars).intern()
        }

        private fun toChars(string: String): CharArray {
            val chars = string.toCharArray()
            // A single-character chunk gets an extra XOR with 107 before the main pass.
            if (chars.size < 2)
                chars[0] = (chars[0].code xor 107).toChar()
            return chars
        }
    }
}

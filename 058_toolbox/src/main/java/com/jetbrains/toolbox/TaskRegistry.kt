package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

/**
 * Thread-safe registry of download tasks keyed by string.
 * Every newly registered key is published through [keyQueue].
 */
class TaskRegistry(private val provider: AppContext) {
    private val keyQueue = ListenerRegistry<String>()
    private val lock = ReentrantLock()
    private val closed = AtomicBoolean(false)
    private val entries: MutableMap<String, PromptOption> = LinkedHashMap<String, PromptOption>()
    val keys: ValueStream<String> get() = keyQueue.getFlow()

    /**
     * Waits until no task is registered, then invokes [callback] while new
     * registrations are refused.
     */
    fun runWhenIdle(callback: () -> Unit) {
        while (true) {
            lock.lock()
            try {
                if (this.entries.isEmpty()) {
                    closed.set(true)
                    break
                }
            } finally {
                lock.unlock()
            }
        }

        callback()

        lock.withLock {
            closed.set(false)
        }
    }


    val firstSlotEntry: PromptOption?
        get() = lookupEntry(strings[4])

    val secondSlotEntry: PromptOption?
        get() = lookupEntry(strings[14])

    /**
     * Looks up the task entry for the given app.
     */
    fun findEntry(props: ProductDescriptor): PromptOption? = lookupEntry(props.appKey())

    /**
     * Looks up the task entry for the given reference.
     */
    fun findEntryByRef(ref: ProductEntry): PromptOption? = lookupEntry(ref.refKey())

    /**
     * Registers the given task under a fixed key.
     */
    fun addTask(task: DownloadTask): DownloadTask? = registerTask(strings[10], task)

    /**
     * Registers the given task under another fixed key.
     */
    fun putTask(task: DownloadTask): DownloadTask? = registerTask(strings[2], task)

    /**
     * Creates a new task for the given app and registers it under the app's key.
     * A task that cannot be registered is finished right away.
     */
    fun createTask(
        props: ProductDescriptor,
        versionCode: String,
        visibility: FileVisibility,
        showAsNotification: Boolean = true
    ): DownloadTask? {
        W7.i.a(strings[3] + versionCode + strings[16] + props.installPath)

        val entry = provider.newDownloadTask(versionCode, visibility, showAsNotification)
        val pendingTask = registerTask(props.appKey(), entry)

        if (pendingTask == null) {
            entry.finish()
        }

        return pendingTask
    }

    /**
     * Adds a task under a specific app key directly.
     */
    fun addTaskFor(props: ProductDescriptor, task: DownloadTask): DownloadTask? =
        registerTask(props.appKey(), task)

    /**
     * Adds a task under the key of the given installation.
     */
    fun addTaskForVersion(versionKey: Installation, task: DownloadTask): DownloadTask? =
        registerTask(versionKey.versionKey(), task)

    /**
     * Builds the key of an app.
     */
    private fun ProductDescriptor.appKey(): String =
        strings[5] + this.raw.name + strings[13] + this.version

    /**
     * Builds the key from a reference name.
     */
    private fun ProductEntry.refKey(): String = strings[9] + this.name

    /**
     * Builds the key of an installation.
     */
    private fun Installation.versionKey(): String =
        strings[5] + this.product.name + strings[0] + this.release.id

    /**
     * Looks up a task entry by key.
     */
    private fun lookupEntry(key: String): PromptOption? = lock.withLock {
        this.entries[key]
    }

    /**
     * Every task added to the registry passes through here. A listener on the
     * task's stop events is attached so the entry can be removed again.
     * Returns null if registrations are refused or the key is already taken.
     */
    private fun registerTask(key: String, task: DownloadTask): DownloadTask? {
        var item: DownloadTask? = null
        lock.withLock {
            if (closed.get()) {
                W7.i.c(strings[7])
            } else if (this.entries.containsKey(key)) {
                W7.i.c(strings[15] + key)
            } else {
                task.stopEvents.addListener(RemoveEntryAction(this, key, task))

                this.entries[key] = PromptOption(task.name, task.location, task.isPaused)

                keyQueue.notifyListeners(key)

                item = task
            }
        }
        return item
    }

    private companion object {
        val strings: Array<String>

        // Decodes the class's obfuscated string table.
        init {
            val decoded = arrayOfNulls<String>(20)
            var index = 0
            var data = ""
            var length = data.length
            var size = 2
            var key = 121
            var pos = -1
            var lastSegment = false
            while (true) {
                pos++
                decoded[index++] = decode(key, toChars(data.substring(pos, pos + size)))
                pos += size
                if (pos < length) {
                    size = data[pos].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = data.length
                size = 8
                key = 44
                pos = -1
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x70).toChar()
            }
            return cs
        }

        private fun decode(i: Int, cs: CharArray): String {
            val length = cs.size
            for (it in 0..<length) {
                val c = cs[it]
                val i7 = when (it % 7) {
                    0 -> 111
                    1 -> 120
                    2 -> 127
                    3 -> 40
                    4 -> 86
                    5 -> 55
                    else -> 112
                }
                cs[it] = (c.code xor (i xor i7)).toChar()
            }
            return String(cs).intern()
        }
    }
}

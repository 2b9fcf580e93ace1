/*
 * Keeps at most one in-flight TransferTask per string key and stores an ActionOption snapshot for
 * each. Every added or removed key is dispatched to the events registry exposed by getKeyFlow.
 * Keys are built from product, launch or app data plus fixed pieces of a decoded string table.
 * Each registration subscribes to the task's done signals, so the entry removes itself on
 * completion. A ReentrantLock guards the map, and the idle flag lets whenIdle run an action while
 * new registrations are refused.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class TaskRegistry(private val host: ProgressManager) {
    private val events = ListenerRegistry<String>()
    private val lock = ReentrantLock()
    /**
     * Set only under the lock and only when the map is empty. While it is true, putTask rejects
     * every registration.
     */
    private val idle = AtomicBoolean(false)
    private val entries = LinkedHashMap<String, ActionOption>()

    // Spins until no task is registered, then refuses new registrations while the action runs.
    fun whenIdle(action: () -> Unit) {
        // The emptiness check and the setting of idle happen inside one lock hold, so no putTask
        // can slip in between them. The loop retries without sleeping until the map is empty.
        while (true) {
            val empty = lock.withLock {
                entries.isEmpty().also { if (it) idle.set(true) }
            }
            if (empty) break
        }
        // action runs outside the lock, so lookups and done-signal removals can proceed while it
        // executes.
        action()
        lock.withLock {
            idle.set(false)
        }
    }

    fun findCurrent(): ActionOption? = getEntryByKey(strings[10])
    fun findPrevious(): ActionOption? = getEntryByKey(strings[7])
    fun findEntry(product: ProductDescriptor): ActionOption? = getEntryByKey(buildKey(product))
    fun findEntryFor(app: AppInfo): ActionOption? = getEntryByKey(buildRefKey(app))
    /**
     * Local and remote tasks use fixed keys, so only one of each can be registered at a time.
     */
    fun registerLocal(task: TransferTask): TransferTask? = putTask(strings[4], task)
    fun registerRemote(task: TransferTask): TransferTask? = putTask(strings[0], task)

    fun startTask(product: ProductDescriptor, name: String, kind: ProgressKind, flag: Boolean = true): TransferTask? {
        W7.i.a("${strings[3]}$name${strings[8]}${product.getPath()}")
        val task = host.createTask(name, kind, flag)
        val registered = putTask(buildKey(product), task)
        // A task refused by putTask is unregistered here so it does not outlive its failed
        // registration, and null is returned.
        registered ?: task.unregister()
        return registered
    }

    fun registerTask(product: ProductDescriptor, task: TransferTask): TransferTask? = putTask(buildKey(product), task)

    fun registerByKey(launch: LaunchInfo, task: TransferTask): TransferTask? {
        val key = buildKeyFor(launch)
        return putTask(key, task)
    }

    private fun buildKeyFor(launch: LaunchInfo): String {
        val pkg = launch.getProduct().getName()
        // Launch keys share the product-key prefix strings[1] but use a different separator,
        // strings[11] instead of strings[13].
        return "${strings[1]}$pkg${strings[11]}${launch.getChannel().getLabel()}"
    }

    private fun buildKey(product: ProductDescriptor): String =
        "${strings[1]}${product.getHandle().getTitle()}${strings[13]}${product.getChannelId()}"

    private fun buildRefKey(app: AppInfo): String = "${strings[15]}${app.getTitle()}"

    fun getKeyFlow(): StateFlow<String> = events.getFlow()

    private fun getEntryByKey(key: String): ActionOption? = lock.withLock { entries[key] }

    private fun putTask(key: String, task: TransferTask): TransferTask? = lock.withLock {
        if (idle.get()) {
            W7.i.c(strings[18])
            return null
        }
        if (entries.containsKey(key)) {
            W7.i.c("${strings[19]}$key")
            return null
        }
        // The removal callback is subscribed before the entry is stored. It removes the entry
        // under the lock but dispatches the key after releasing it.
        task.getDoneSignals().subscribe {
            lock.withLock { entries.remove(key) }
            events.dispatch(key)
        }
        // The map holds a snapshot of id, title and completion taken at this moment, not the task
        // itself.
        entries[key] = ActionOption(task.getId(), task.getTitle(), task.isCompleted())
        events.dispatch(key)
        return task
    }

    companion object {
        private val strings = buildStrings()

        // The string table is stored enciphered and decoded once at class load.
        private fun buildStrings(): Array<String> {
            val table = arrayOfNulls<String>(20)
            val count = decodeBlob("", 7, 30, table, 0)
            decodeBlob("", 49, 10, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Splits a blob of length-prefixed segments and deciphers each into the table.
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                table[count++] = decipher(key, blob.substring(pos, pos + length))
                pos += length
                if (pos >= blob.length) return count
                length = blob[pos].code
                pos++
            }
        }

        private fun decipher(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            val mask = intArrayOf(63, 84, 104, 15, 98, 95, 102)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}

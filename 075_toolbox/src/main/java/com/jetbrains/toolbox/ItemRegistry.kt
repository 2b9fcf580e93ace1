/*
 * Tracks download tasks under string keys and rejects a second task for a key that is already
 * present. A caller can also run an action while all registration is blocked. Keys come from an
 * item's source and channel, an entry pair's channel and product, an item id's name, or a fixed
 * table string. putTask stores a CacheEntry snapshot under the key and pushes the key onto a queue
 * that getNames exposes. One ReentrantLock guards the map, and the paused flag is set and read
 * only while it is held, so runWhenEmpty and putTask always see the two in step.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

class ItemRegistry(private val settings: Settings) {
    /**
     * Keys in the order putTask accepted them; getNames exposes this as a read-only view.
     */
    private val pendingQueue = Queue<String>()
    private val lock = ReentrantLock()
    /**
     * True only while runWhenEmpty's action runs; putTask refuses every task while it is set.
     */
    private val paused = AtomicBoolean(false)

    // Registered entries by task key, in insertion order.
    private val entries: MutableMap<String, CacheEntry> = LinkedHashMap()

    fun runWhenEmpty(action: () -> Unit) {
        // Wait until no entry is registered, then block new registrations while the action runs.
        while (true) {
            // This spins without sleeping, taking the lock briefly on each pass so other threads
            // can remove entries between checks. Setting paused in the same locked section as the
            // emptiness test means no task can be added between the test and the pause.
            val isEmpty = lock.withLock {
                if (entries.isEmpty()) {
                    paused.set(true)
                    true
                } else {
                    false
                }
            }
            if (isEmpty) {
                break
            }
        }
        // The action runs outside the lock, so lookups keep working during it while any putTask
        // returns null.
        action()
        lock.withLock {
            paused.set(false)
        }
    }

    /**
     * Looks up a fixed key taken from the string table rather than one built from an item.
     */
    val primary: CacheEntry?
        get() = findEntry(strings[4])

    val secondary: CacheEntry?
        get() = findEntry(strings[2])

    fun getEntry(item: AppItem): CacheEntry? {
        return findEntry(keyOfItem(item))
    }

    fun getEntryById(itemId: ItemId): CacheEntry? {
        return findEntry(keyOfId(itemId))
    }

    fun addTask(task: DownloadTask): DownloadTask? {
        return putTask(strings[12], task)
    }

    fun addTaskAsync(task: DownloadTask): DownloadTask? {
        return putTask(strings[16], task)
    }

    fun addTaskForItem(item: AppItem, task: DownloadTask): DownloadTask? {
        return putTask(keyOfItem(item), task)
    }

    fun addTaskForEntry(entryPair: EntryPair, task: DownloadTask): DownloadTask? {
        return putTask(keyOfEntry(entryPair), task)
    }

    /**
     * The item's key is built after the task is created; if putTask refuses it because the
     * registry is paused or the key is taken, the new task is stopped here and null is returned.
     */
    fun submit(item: AppItem, name: String, type: TaskType, enabled: Boolean = true): DownloadTask? {
        W7.i.a(strings[3] + name + strings[17] + item.getInstallPath())
        val task = settings.createTask(name, type, enabled)
        val added = putTask(keyOfItem(item), task)
        if (added == null) {
            task.stop()
        }
        return added
    }

    private fun keyOfItem(item: AppItem): String {
        // Item keys and entry-pair keys share the same leading table string but use different
        // separators between their two parts.
        return strings[8] + item.getSource().getName() + strings[9] + item.getChannelId()
    }

    private fun keyOfId(itemId: ItemId): String {
        return strings[5] + itemId.getName()
    }

    private fun keyOfEntry(entryPair: EntryPair): String {
        return strings[8] + entryPair.getChannel().getName() + strings[6] + entryPair.getProduct().getId()
    }

    fun getNames(): ReadOnlyQueue<String> {
        return pendingQueue.getFlow()
    }

    private fun findEntry(key: String): CacheEntry? {
        lock.withLock {
            return entries[key]
        }
    }

    /**
     * Returns the same task when it is accepted and null when paused or when the key exists; a
     * refused task is left untouched, so callers decide whether to stop it.
     */
    private fun putTask(key: String, task: DownloadTask): DownloadTask? {
        lock.withLock {
            if (paused.get()) {
                W7.i.c(strings[7])
                return null
            }
            if (entries.containsKey(key)) {
                W7.i.c(strings[1] + key)
                return null
            }
            // Hands the task's stop queue a CacheEntryRemover bound to this registry, key and
            // task, before the entry is stored; both steps happen while the lock is held.
            task.getStopQueue().dispatch(CacheEntryRemover(this, key, task))
            // The entry copies the name, description and enabled flag read from the task at
            // registration time.
            entries[key] = CacheEntry(task.getName(), task.getDescription(), task.isEnabled())
            pendingQueue.push(key)
            return task
        }
    }

    companion object {
        private val strings: Array<String>

        /**
         * Fills the string table from two encoded blocks. The first segment of each block has a
         * preset length, and each later segment's length is the char code just before it. When the
         * first block runs out, the second block is read with its own key and starting length.
         */
        init {
            val decoded = arrayOfNulls<String>(20)
            var count = 0
            var data = ""
            var length = data.length
            var partLength = 4
            var index = -1
            var key = 96
            var lastBlock = false
            while (true) {
                index++
                decoded[count++] = decodeString(key, toXorChars(data.substring(index, index + partLength)))
                index += partLength
                if (index < length) {
                    partLength = data[index].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                // The second block is decoded with its own key.
                lastBlock = true
                data = ""
                length = data.length
                partLength = 8
                index = -1
                key = 123
            }
            strings = decoded as Array<String>
        }

        /**
         * These accessors hand out the lock, map and queue so other classes can act on them; code
         * that changes the map should hold this lock, as putTask does.
         */
        fun getLock(registry: ItemRegistry): ReentrantLock {
            return registry.lock
        }

        fun getEntries(registry: ItemRegistry): MutableMap<String, CacheEntry> {
            return registry.entries
        }

        fun getQueue(registry: ItemRegistry): Queue<String> {
            return registry.pendingQueue
        }

        /**
         * A single-character segment gets an extra XOR with 20 before decodeString runs.
         */
        private fun toXorChars(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 20).toChar()
            }
            return charArray
        }

        /**
         * Each char is XORed with the key combined with a value picked by its position modulo 7,
         * and the result is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor (when (index % 7) {
                    0 -> 27
                    1 -> 44
                    2 -> 11
                    3 -> 24
                    4 -> 72
                    5 -> 58
                    else -> 20
                }))).toChar()
            }
            return String(chars).intern()
        }
    }
}

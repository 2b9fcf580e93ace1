/*
 * Tracks running tasks under string keys, storing a Credentials record of each listener in a map
 * guarded by one ReentrantLock. addEntry refuses duplicate keys and every addition made while a
 * runWhenIdle callback is active. It publishes each accepted key to observers of keys. Keys are
 * made either by joining table strings with fields of an AppContext, Artifact or ItemWithDetails,
 * or are fixed table strings.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W9

class TaskRegistry(private val environment: TaskTracker) {
    /**
     * Receives every key accepted by addEntry, in order of acceptance.
     */
    private val keyQueue: ListenerRegistry<String> = ListenerRegistry()
    private val lock = ReentrantLock()
    /**
     * Set to true only inside runWhenIdle, for the span of the callback. addEntry reads it under
     * the lock to reject new entries.
     */
    private val draining = AtomicBoolean(false)
    /**
     * The values are Credentials built from each listener's title, subtitle and isPaused at the
     * moment it is added.
     */
    private val entries = mutableMapOf<String, Credentials>()

    val keys: Observable<String>
        get() = keyQueue.getView()

    fun register(listener: Listener): Listener? {
        return addEntry(strings[13], listener)
    }

    /**
     * Like register, this adds an entry, under a different fixed key. It does not remove anything
     * from the map.
     */
    fun unregister(listener: Listener): Listener? {
        return addEntry(strings[9], listener)
    }

    fun getCurrent(): Credentials? {
        return findEntry(strings[17])
    }

    fun getPrimary(): Credentials? {
        return findEntry(strings[10])
    }

    fun getEntry(context: AppContext): Credentials? {
        return findEntry(keyOf(context))
    }

    fun getEntryFor(artifact: Artifact): Credentials? {
        return findEntry(keyOfRef(artifact))
    }
    /**
     * Runs the callback only after all outstanding tasks have completed.
     */

    public fun runWhenIdle(callback: () -> Unit) {
        // The loop retries until the map is found empty, taking the lock on every pass without any
        // sleep. Checking for emptiness and setting draining happen under the same lock, so no
        // addEntry can slip in between the two.
        while (true) {
            val empty = lock.withLock {
                if (entries.isNotEmpty()) {
                    return@withLock false
                } else {
                    draining.set(true)
                }
                return@withLock true
            }
            if (empty) {
                // The callback runs outside the lock, so it may call findEntry. Any addEntry made
                // during the callback returns null.
                callback()
                lock.withLock {
                    draining.set(false)
                }
                return
            }
        }
    }

    /**
     * A new task is created through environment before its key is checked. If addEntry rejects it,
     * because the registry is draining or the key is taken, the new listener is unregistered and
     * null is returned.
     */
    fun install(context: AppContext, name: String, priority: Priority, flag: Boolean = true): Listener? {
        W9.i.a(strings[0] + name + strings[3] + context.path)
        val listener = environment.createTask(name, priority, flag)
        val added = addEntry(keyOf(context), listener)
        if (added == null) {
            listener.unregister()
        }
        return added
    }

    fun attach(context: AppContext, listener: Listener): Listener? {
        return addEntry(keyOf(context), listener)
    }

    fun attachPair(item: ItemWithDetails, listener: Listener): Listener? {
        return addEntry(keyOfPair(item), listener)
    }

    private fun keyOf(context: AppContext): String {
        // The key joins the application name and channelId, so the same application on two
        // channels gets two separate entries.
        return strings[4] + context.data.name + strings[7] + context.channelId
    }

    private fun keyOfRef(artifact: Artifact): String {
        return strings[2] + artifact.name
    }

    private fun keyOfPair(item: ItemWithDetails): String {
        return strings[4] + item.version.raw + strings[8] + item.info.path
    }

    private fun findEntry(key: String): Credentials? {
        return lock.withLock {
            entries[key]
        }
    }

    /**
     * Returns the listener when the key is new, or null when the registry is draining or the key
     * already exists. A duplicate key is logged together with the key.
     */
    private fun addEntry(key: String, entry: Listener): Listener? {
        return lock.withLock {
            if (draining.get()) {
                W9.i.c(strings[16])
                return null
            }

            if (entries.containsKey(key)) {
                W9.i.c(strings[19] + key)
                null
            } else {
                // The EvictCacheEntry event, the map insert and the key notification all happen
                // while the lock is held. Because the lock is reentrant, a listener on the same
                // thread can call back into the registry without deadlocking.
                entry.stopListeners.notifyListeners(EvictCacheEntry(this, key, entry))
                entries[key] = Credentials(entry.title, entry.subtitle, entry.isPaused)
                keyQueue.notifyListeners(key)
                entry
            }
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            // Two runs of length-prefixed chunks, each run decoded with its own key
            val result = arrayOfNulls<String>(20)
            var count = 0
            // This is the same two-run decoding scheme as the other tables, with its own lengths
            // and keys.
            var data = ""
            var length = "".length
            var chunk = '\u0015'
            var pos = -1
            var key = 36
            var secondRun = false
            while (true) {
                pos++
                result[count++] = decodeString(key, toXorChars(data.substring(pos, pos + chunk.code)))
                pos += chunk.code
                if (pos < length) {
                    chunk = data[pos]
                    continue
                }
                if (secondRun) {
                    break
                }
                data = ""
                length = "".length
                chunk = '\u0004'
                pos = -1
                key = 63
                secondRun = true
            }
            strings = result as Array<String>
        }

        private fun toXorChars(toDecode: String): CharArray {
            var decodedEncryptedCharArray = toDecode.toCharArray()
            if (decodedEncryptedCharArray.size < 2) {

                decodedEncryptedCharArray[0] = (decodedEncryptedCharArray[0].code xor 0x37).toChar()
            }
            return decodedEncryptedCharArray
        }

        private fun decodeString(xorcharsum: Int, encryptedChars: CharArray): String {
            var i = 0
            while (i < encryptedChars.size) {
                // The seven-entry mask cycle is combined with the run's key for each character
                // position.
                encryptedChars[i] = (encryptedChars[i].code xor (xorcharsum xor when (i % 7) {
                    0 -> 0x08
                    1 -> 0x22
                    2 -> 0x7A
                    3 -> 0x4E
                    4 -> 0x43
                    5 -> 0x55
                    else -> 0x37
                })).toChar()
                i++
            }

            return String(encryptedChars).intern()
        }
    }
}

/*
 * Keeps a lock-guarded map from string keys to UserPrompt entries for registered tasks, and
 * appends each accepted key to a CacheStore. Every registration method goes through put. put
 * refuses while an idle run is in progress or when the key already exists. Otherwise it hooks a
 * RemoveWithLockAction onto the task's stopped event, stores the entry and queues the key. Keys
 * are built from table prefixes plus ids, names or paths, so a lookup finds an entry only if it
 * builds the same string the registration did.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.kotlin.Logger

class InstallRegistry (private val factory: ProgressTracker) {

    /**
     * Keys are appended in the order they were accepted; snapshotQueue exposes them through
     * snapshot().
     */
    private val queue = CacheStore<String>()

    private val lock = ReentrantLock()
    /**
     * Only runWhenIdle sets this flag, and it does so under lock. put reads it under the same
     * lock, so no registration can slip in between the emptiness check and the flag being set.
     */
    private val idle = AtomicBoolean(false)

    private val entries = mutableMapOf<String, UserPrompt>()

    // Waits until no entry is registered, then rejects new registrations while the action runs
    fun runWhenIdle(action: () -> Unit) {
        // Busy-waits without sleeping, taking and releasing the lock on each pass. The break still
        // runs finally, so the lock is free before action runs.
        while (true) {
            try { lock.lock()
                if (entries.isEmpty()) {
                    idle.set(true)
                    break
                }
            } finally { lock.unlock() }
        }
        // Runs without the lock, so lookups proceed meanwhile while put refuses every key.
        action()
        try { lock.lock()
            idle.set(false)
        } finally { lock.unlock() }
    }

    fun getCurrent(): UserPrompt? = lookup(strings[19])

    fun getDefault(): UserPrompt? = lookup(strings[12])

    fun getEntryFor(app: InstalledApp): UserPrompt? = lookup(keyFor(app))

    fun getEntryFor(descriptor: ProductDescriptor): UserPrompt? = lookup(keyFor(descriptor))

    fun register(task: TaskHandle): TaskHandle? = put(strings[14], task)

    fun registerUpdate(task: TaskHandle) = put(strings[17], task)

    /**
     * If put refuses because of an idle run or a duplicate key, the fresh task is disposed and
     * null is returned. The caller therefore gets either a registered task or null.
     */
    fun createAndRegister(app: InstalledApp, name: String, mode: ProgressMode, flag: Boolean = true): TaskHandle? {
        Logger.a(strings[18] + name + strings[0] + app.installPath)
        val task = factory.addTask(name, mode, flag)
        val entry = keyFor(app)
        val existing = put(entry, task)
        if (existing == null) {
            task.dispose()
        }
        return existing
    }

    fun registerFor(app: InstalledApp, task: TaskHandle) = put(keyFor(app), task)

    fun registerFor(entry: UpdateEntry, task: TaskHandle) = put(keyFor(entry), task)

    /**
     * Both this and the descriptor overload start with table entry 5. A descriptor lookup matches
     * an app registration only when table entry 3 plus the product name add nothing.
     */
    private fun keyFor(app: InstalledApp): String {
        return strings[5] + app.manifest.id + strings[3] + app.productName
    }

    private fun keyFor(descriptor: ProductDescriptor): String {
        return strings[5] + descriptor.id
    }

    /**
     * Release id and source path both go into the key, so the same release from two sources gives
     * two separate entries.
     */
    private fun keyFor(entry: UpdateEntry): String {
        val release = entry.release.id
        return strings[13] + release + strings[7] + entry.source.path
    }

    fun snapshotQueue(): EntryIndex<String> {
        return queue.snapshot()
    }

    /**
     * Takes the same lock as put, so a lookup never sees a half-finished registration; an unknown
     * key gives null.
     */
    private fun lookup(key: String): UserPrompt? {
        try { lock.lock()
            return entries[key]
        } finally { lock.unlock() }
    }

    /**
     * Checks idle first, then duplicates. On refusal the task is left untouched and disposal falls
     * to the caller. The subscription, the map write and the queue append all happen under one
     * lock hold.
     */
    private fun put(key: String, task: TaskHandle): TaskHandle? {
        try { lock.lock()
            if (idle.get()) {
                Logger.c(strings[11])
                return null
            } else if (entries.containsKey(key)) {
                Logger.c(strings[2] + key)
                return null
            }
            task.stopped.subscribe(RemoveWithLockAction(this, key, task))
            // The task's id, name and isEnabled are read once, at registration time.
            entries[key] = UserPrompt(task.id, task.name, task.isEnabled)
            queue.add(key)
            return task
        } finally { lock.unlock() }
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the string table used by this class
        private fun buildStrings(): Array<String> {
            // Same chunk walk as the other tables: 20 slots, the first source with key 120, then
            // the second with key 21.
            val result = Array(20) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '\u0005'
            var pos = -1
            data@ while (true) {
                var key = 120
                pos++
                var chunk = encoded.substring(pos, pos + chunkLength.code)
                var phase = -1
                while (true) {
                    val decoded = decodeString(key, toXorChars(chunk))
                    if (phase == 0) {
                        result[count++] = decoded
                        pos += chunkLength.code
                        if (pos >= length) {
                            return result
                        }
                        chunkLength = encoded[pos]
                    } else {
                        result[count++] = decoded
                        pos += chunkLength.code
                        if (pos < length) {
                            chunkLength = encoded[pos]
                            continue@data
                        }
                        encoded = ""
                        length = encoded.length
                        chunkLength = '\u0015'
                        pos = -1
                    }
                    key = 21
                    pos++
                    chunk = encoded.substring(pos, pos + chunkLength.code)
                    phase = 0
                }
            }
        }
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // One-char chunks are first XORed with '1'.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor '\u0031'.code).toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                val length = chars.size
                if (length <= index) break
                val c = chars[index]
                // Seven-step mask cycle, combined with key in each char's XOR.
                val mask = when (index % 7) {
                    0 -> 'y'
                    1 -> '\u0014'
                    2 -> '\u001D'
                    3 -> '@'
                    4 -> '5'
                    5 -> 'F'
                    else -> '1'
                }
                chars[index] = (c.code xor (key xor mask.code)).toChar()
                index++
            }
            return java.lang.String(chars).intern();
        }
    }
}

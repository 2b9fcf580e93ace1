/*
 * Tracks running progress controllers in a map keyed by strings built from a request, a product, a
 * product entry or a fixed name, with every map access guarded by one ReentrantLock. A successful
 * registration stores a DialogOption snapshot of the controller and adds a listener to its
 * secondary queue; when that listener fires, the entry is removed and the key is published again.
 * changeNotifier gets each key on insertion and on removal, and names exposes its view.
 * runWhenIdle waits until the map is empty and blocks new registrations while its callback runs.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

class TaskRegistry(@Suppress("MemberVisibilityCanBePrivate") private val host: RequestOptions) {

    /**
     * This receives the key both when an entry is added and when it is removed, so listeners must
     * check the map to tell the two apart.
     */
    private val changeNotifier = ChangeNotifier<String>()

    private val lock = ReentrantLock()

    val names get() = changeNotifier.view

    private val paused = AtomicBoolean(false)

    /**
     * The values are snapshots of itemId, title and isReady taken at registration, so lookups do
     * not follow later changes to the controller.
     */
    private val entries = mutableMapOf<String, DialogOption>()

    fun runWhenIdle(callback: () -> Unit) {
        // Spin until no task is registered, then refuse new registrations while the callback runs
        @Suppress("ControlFlowWithEmptyBody")
        while (!lock.withLock {
                // The emptiness check and the pause are set in the same locked block, so no
                // registration can slip in between them.
                if (entries.isEmpty()) {
                    paused.set(true)
                    return@withLock true
                }
                return@withLock false
            }) {
        }

        // The callback runs without the lock; putIfAbsent calls made during it return null because
        // paused is set.
        callback()
        lock.withLock {
            paused.set(false)
        }
    }

    /**
     * findActive and findPending look up entries under fixed decoded keys, so only one controller
     * can hold each of them.
     */
    fun findActive() = lookup(strings[10])

    fun findPending() = lookup(strings[3])

    fun findByRequest(request: InstalledApp) = keyForRequest(request).let { lookup(it) }

    fun findByHandle(productFile: ProductInfo2) = keyForHandle(productFile).let { lookup(it) }

    /**
     * register and registerDeferred also use fixed keys, so a second call returns null while the
     * first entry is still present.
     */
    fun register(task: ProgressController) = putIfAbsent(strings[6], task)

    fun registerDeferred(task: ProgressController) = putIfAbsent(strings[8], task)

    fun createAndRegister(
        request: InstalledApp, targetVersion: String, usage: ProgressType, cancelable: Boolean = true
    ): ProgressController? {
        W7.i.a("${strings[12]}${targetVersion}${strings[9]}${request.installPath}")

        val task = host.createController(targetVersion, usage, cancelable)

        // A null result means the registry was paused or the key already existed, and the new
        // controller is then removed so it does not linger unregistered.
        val result = putIfAbsent(keyForRequest(request), task)
        if (result == null) {
            task.remove()
        }
        return result
    }

    fun registerRequest(request: InstalledApp, task: ProgressController) =
        keyForRequest(request).let { putIfAbsent(it, task) }

    fun registerPairing(data: ProductEntry, task: ProgressController) =
        keyForPair(data).let { putIfAbsent(it, task) }

    /**
     * The key contains both the settings name and the channel id, so the same product on two
     * channels gets two entries.
     */
    private fun keyForRequest(request: InstalledApp): String =
        "${strings[15]}${request.settings.name}${strings[14]}${request.channelId}"

    private fun keyForHandle(productFile: ProductInfo2): String =
        "${strings[0]}${productFile.name}"

    /**
     * This shares the prefix used for request keys but adds the entry's version name and info
     * count.
     */
    private fun keyForPair(data: ProductEntry): String =
        "${strings[15]}${data.version.name}${strings[18]}${data.info.count}"

    private fun lookup(key: String) = lock.withLock {
        entries[key]
    }

    /**
     * Returns the task on success and null when paused or when the key is present, logging the
     * reason in both rejected cases.
     */
    private fun putIfAbsent(key: String, task: ProgressController): ProgressController? = lock.withLock {
        if (paused.get()) {
            W7.i.c(strings[17])
            return@withLock null
        }
        if (entries.containsKey(key)) {
            W7.i.c("${strings[16]}$key")
            return@withLock null
        }
        // The listener takes the lock itself before removing the key, and it notifies outside the
        // lock.
        task.getSecondaryQueue().addListener {
            lock.withLock {
                entries.remove(key)
            }
            changeNotifier.notifyListeners(key)
        }

        entries[key] = DialogOption(task.itemId, task.title, task.isReady)
        changeNotifier.notifyListeners(key)
        return@withLock task
    }

    companion object {
        private val strings = decodeStrings()

        // Decodes the encrypted string table: two blocks of chunks, each later chunk prefixed by its length
        private fun decodeStrings(): Array<String> {
            // Twenty slots are filled in order from the two blocks, keyed 75 and 105.
            val table = Array(20) { "" }
            var index = 0
            for ((data, firstLength, key) in listOf(Triple("", 6, 75), Triple("", 2, 105))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[index++] = decrypt(key, unmask(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].code
                    pos++
                }
            }
            return table
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 26
                    1 -> 38
                    2 -> 81
                    3 -> 23
                    4 -> 36
                    5 -> 76
                    else -> 108
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

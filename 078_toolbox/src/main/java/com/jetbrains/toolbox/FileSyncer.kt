/*
 * Runs per-product scripts on lifecycle events, but only for products that carry scripts: install
 * and upgrade push, rollback pulls, and repair and update do nothing. pushItem and pullItem wrap
 * syncItem in a progress task. syncItem gets a per-product name and compares the version recorded
 * in the store with the product's own to decide whether to run. If it runs, it records the new
 * state and launches the product's entry file. Generated names stay unique per packageId and are
 * written back to the store, so later calls reuse them.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.a.W7

class FileSyncer(private val store: FileDataStore, private val repository: ItemRepository, private val progressTracker: ProgressManager) : AbstractPackageHandler() {
    companion object {
        /**
         * Filled once by the init block; the class reads all its text constants from it by index.
         */
        private val strings: Array<String>

        // Decodes the string table used by this class.
        init {
            val table = arrayOfNulls<String>(36)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = '\u001a'.code
            var position = -1
            var key = 80
            var lastBlock = false
            while (true) {
                position++
                table[count++] = decodeString(key, prepareChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                data = ""
                dataLength = "".length
                chunkLength = '/'.code
                position = -1
                key = 63
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key xor a mask chosen by its index modulo 7; a one-char chunk also
         * gets an extra XOR with 0x27 in prepareChars first.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 81
                    1 -> 104
                    2 -> 4
                    3 -> 89
                    4 -> 68
                    5 -> 83
                    else -> 39
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override val name: String
        get() = strings[24]

    /**
     * Every hook checks this first, so products without scripts are ignored.
     */
    private fun isSyncable(o: ProductDescriptor): Boolean {
        return (o.handle.scripts != null)
    }

    override fun onInstall(o: ProductDescriptor) {
        val item = o
        if (!isSyncable(item)) {
            return
        }

        pushItem(item)
    }

    override fun onUpgrade(o: ProductDescriptor, newVersion: ProductDescriptor) {
        val nextVersion = o
        if (!isSyncable(nextVersion)) {
            return
        }

        pushItem(nextVersion)
    }

    override fun onRepair(o: ProductDescriptor) {}

    override fun onRollback(o: ProductDescriptor) {
        val item = o
        if (!isSyncable(item)) {
            return
        }

        pullItem(item)
    }

    override fun onUpdate(o: ProductDescriptor) {}

    /**
     * Visits each packageVersionId of package s once and collects the names stored for those
     * items; LinkedHashSet drops repeated names.
     */
    fun collectNamesFor(s: String): Set<String> {
        val seen = LinkedHashSet<String>()
        val result = LinkedHashSet<String>()
        for (item in repository.items) {
            if (item.packageId == s && seen.add(item.packageVersionId)) {
                val data = store.loadEntryFor(item)
                if (data != null) {
                    val value = extractValue(data)
                    if (value != null) result.add(value)
                }
            }
        }
        return result
    }

    /**
     * The empty name is tried first, then strings[8]+0, +1 and so on up to 99999. Example: if ""
     * and strings[8]+"0" are taken, the result is strings[8]+"1". If all are taken it throws,
     * listing the occupied names.
     */
    fun uniqueName(s: String): String {
        val occupied = collectNamesFor(s)
        if (!occupied.contains("")) return ""
        var n = 0
        while (n < 100000) {
            val candidate = strings[8] + n
            if (!occupied.contains(candidate)) return candidate
            n++
        }
        throw IllegalStateException(strings[3] + occupied.joinToString())
    }

    private fun getOrCreateMetadata(r: fR): fR {
        val existing = r.a(strings[4]) as? fR
        return existing ?: JsonDsl.newObject().also { r.a(strings[4], it) }
    }

    /**
     * A stored name wins; otherwise one is generated and written back through NameUpdater, so
     * later calls return it and other items of the same packageId see it as taken.
     */
    fun resolveName(o: ProductDescriptor): String {
        val existing = store.loadEntryFor(o)
        val value: String? = if (existing != null) extractValue(existing) else null
        if (value != null) return value
        val generated = uniqueName(o.packageId)
        W7.i.b(strings[1] + generated + '\'')
        store.consumeEntry(o.location, NameUpdater(this, generated))
        return generated
    }

    /**
     * Reads the nested field strings[15] then strings[28]; an empty value becomes null, meaning
     * nothing is recorded.
     */
    fun readStoredText(o: ChannelInstallation): String? {
        val text = JsonDsl.getString(JsonDsl.getPath(store.loadEntry(o), strings[15], strings[28]))
        return if (text.isNotEmpty()) text else null
    }

    fun storeText(o: ChannelInstallation, s: String) {
        store.consumeEntry(o, TextUpdater(this, s))
    }

    /**
     * z true pushes, false pulls. Push skips when the recorded version equals the current one.
     * Otherwise it runs scripts.keys if a version was recorded, or scripts.entries if none was,
     * and records the current version. Pull runs scripts.values only when a version is recorded
     * and equals the current one, then clears the record to "". Example: recorded "2.0", current
     * "2.1": push runs keys and records "2.1".
     */
    private fun syncItem(o: ProductDescriptor, z: Boolean) {
        val channelInfo = o.handle.scripts
        if (channelInfo == null) throw IllegalStateException(strings[35])
        val runDir = resolveName(o)
        val entryFile = findSingleFile(File(o.path))
        val kind = readStoredText(o.location) ?: ""
        val triple: Pair<List<String>, String>
        if (z) {
            if (kind.length > 0) {
                W7.i.b(strings[31] + kind)
                W7.i.b(strings[23] + o.handle.version)
                if (kind == o.handle.version) { W7.i.b(strings[7]); return }
                triple = channelInfo.keys to o.handle.version
            } else {
                W7.i.b(strings[30])
                triple = channelInfo.entries to o.handle.version
            }
        } else {
            if (kind.isEmpty()) { W7.i.b(strings[20]); return }
            W7.i.b(strings[34] + kind)
            W7.i.b(strings[17] + o.handle.version)
            if (kind != o.handle.version) { W7.i.b(strings[10]); return }
            triple = channelInfo.values to ""
        }
        val path = triple.first
        val stored = triple.second
        // Written before the process starts, so a failed run still leaves the new state stored.
        storeText(o.location, stored)
        val header = replaceInAll(path, runDir)
        // The final argument names a file under LogDirectory stamped with the current time, so
        // each run gets its own file.
        val footer = listOf(strings[33] + FileCopier.resolveFile(LogDirectory.directory, strings[11] + DateTimeFormatter.ofPattern(strings[12]).format(LocalDateTime.now()) + strings[5]))
        // Any Throwable is caught and handed to W7.i.c, so the lifecycle hook returns normally.
        try {
            ProcessManager.executeWithTimeout(entryFile, header + footer)
        } catch (e: Throwable) {
            W7.i.c(e, strings[0])
        }
    }

    /**
     * The finally block completes and unregisters the task even when syncItem throws, so no
     * progress entry is left open.
     */
    private fun pullItem(o: ProductDescriptor) {
        val label = strings[9] + o.handle.displayName + strings[2]
        W7.i.b(label)
        val task = progressTracker.createTask(label, ProgressKind.INDETERMINATE)
        try {
            syncItem(o, false)
        } finally {
            task.addProgress(1L)
            task.unregister()
        }
    }

    /**
     * Same wrapper as pullItem; install and upgrade reach syncItem through here.
     */
    private fun pushItem(o: ProductDescriptor) {
        val label = strings[13] + o.handle.displayName + strings[19]
        W7.i.b(label)
        val task = progressTracker.createTask(label, ProgressKind.INDETERMINATE)
        try {
            syncItem(o, true)
        } finally {
            task.addProgress(1L)
            task.unregister()
        }
    }
}

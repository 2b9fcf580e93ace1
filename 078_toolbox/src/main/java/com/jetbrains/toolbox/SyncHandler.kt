/*
 * Walks a collection's local entries and starts one item task per entry, all under a parent task
 * that the settings store registers from the given task. If registration returns null, it logs,
 * reports an error and stops. For each entry with a non-null summary, it starts an indeterminate
 * item task and adds a FlushCacheAction for it to the parent's start signals. External entries are
 * then installed and launched from their record's location, and the others go through
 * startItemTask. App updates are refreshed after each started entry and once more when the loop
 * ends.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class SyncHandler(private val serviceHub: ServiceHub) : (EntryCollection, TransferTask) -> Unit {
    override fun invoke(entries: EntryCollection, task: TransferTask) {
        this.syncRecords(entries, task)
    }

    fun syncRecords(entries: EntryCollection, task: TransferTask) {
        ProductDescriptor.getState()
        // The incoming task is reset before it is registered, so registration gets it in its reset
        // state.
        task.reset()

        val registeredTask = this.serviceHub.settingsStore.registerLocal(task)
        if (registeredTask == null) {
            W7.i.d(stringTable[3])
            this.serviceHub.refreshTimer.reportError(stringTable[0])
        } else {
            val parentTask = registeredTask

            try {
                for (entry in entries.getLocalEntries()) {
                    // Cancellation is checked only before each entry, so an entry that has started
                    // runs to its end; the return still passes through the outer finally.
                    if (parentTask.isCancelled()) {
                        return
                    }

                    val summary = entry.buildSummary(false, this.serviceHub.appUpdates)
                    // Entries with a null summary are skipped without a task or a log line.
                    if (summary != null) {
                        val store = this.serviceHub.settingsStore
                        val descriptor = entry.getDescriptor()
                        val label = stringTable[1]
                        val itemTask = store.startTask(descriptor, label, ProgressKind.INDETERMINATE)
                        // A null item task means the entry is logged and skipped, and the loop
                        // moves on to the next entry.
                        if (itemTask == null) {
                            W7.i.b(stringTable[4] + entry.getDescriptor() + stringTable[5])
                        } else {
                            // The action is added before the entry starts, so each entry that got
                            // a task has one action in the parent's start signals.
                            parentTask.getStartSignals().add(FlushCacheAction(itemTask))

                            try {
                                if (entry.isExternal()) {
                                    this.serviceHub.installAndLaunch(summary, itemTask, entry.getRecord().getLocation(), true)
                                } else {
                                    this.serviceHub.startItemTask(entry, summary, itemTask, false, true)
                                }
                            } finally {
                                // This finally runs even when starting the entry throws, so the
                                // process runner is cleaned up and the item task is unregistered
                                // before the exception leaves the loop.
                                this.serviceHub.appUpdates.refresh()
                                cleanUpRunner(this.serviceHub.processRunner)
                                itemTask.unregister()
                            }
                        }
                    }
                }
            } finally {
                this.serviceHub.appUpdates.refresh()
            }
        }
    }

    companion object {
        // Decoded from two packed sources; each segment after the first is prefixed by its length.
        private val stringTable: Array<String> = Array(7) { "" }.also { table ->
            var index = 0
            // The seven entries come from two sources; index carries over between them, so the
            // second source's segments are stored after the first's.
            for ((source, firstLength, key) in listOf(Triple("", 28, 37), Triple("", 26, 62))) {
                var length = firstLength
                var offset = -1
                while (true) {
                    offset++
                    table[index++] = decode(key, source.substring(offset, offset + length))
                    offset += length
                    if (offset >= source.length) break
                    length = source[offset].code
                }
            }
        }

        private fun decode(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            // Each char is XORed with the key combined with one of seven masks, chosen by index
            // modulo 7, so index 10 uses the mask for 3.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 104
                    1 -> 9
                    2 -> 74
                    3 -> 86
                    4 -> 42
                    5 -> 45
                    else -> 42
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

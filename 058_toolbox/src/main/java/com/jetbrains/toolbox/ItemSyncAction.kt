/*
 * Runs an update or an install for the local entries of an EntrySet under one batch. The given
 * download task is reset and registered with the operation runner to get that batch. Each entry
 * with a prepared operation gets its own task, which the batch's start event starts, and is then
 * either updated in place when read-only or installed. A per-entry finally releases the install
 * manager, fires the state holder and finishes that task, and the outer finally releases the
 * install manager once more.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

private class ItemSyncAction(private val app: AppManager) : (EntrySet, DownloadTask) -> Unit {
    override fun invoke(p1: EntrySet, p2: DownloadTask) {
        syncItems(p1, p2)
    }

    private fun syncItems(entries: EntrySet, task: DownloadTask) {
        // Read once before the loop; whether it is null decides below whether the loop moves on to
        // the next entry or stops after the first.
        val cachedInts = ProductDescriptor.getCachedInts()
        task.reset()
        val queued = AppManager.getOperationRunner(app).addTask(task)
        // A null batch means the runner did not take the task, so nothing runs and the error goes
        // both to W7.i.d and to the notifier.
        if (queued == null) {
            W7.i.d(strings[3])
            AppManager.getNotifier(app).showError(strings[2])
            return
        }
        val batch = queued
        try {
            for (item in entries.localEntries) {
                // Checked before each entry; once the batch reports isRunning the method returns,
                // and the outer finally still releases the install manager.
                if (batch.isRunning) {
                    return
                }
                val operation = item.prepareOperation(false, AppManager.getInstallManager(app))
                if (operation != null) {
                    val pending = operation
                    val itemTask = AppManager.getOperationRunner(app).createTask(item.current, strings[0], FileVisibility.INDETERMINATE)
                    if (itemTask == null) {
                        val sb = StringBuilder()
                        W7.i.b(sb.append(strings[6]).append(item.current).append(strings[1]).toString())
                        if (cachedInts != null) continue
                    }
                    // Subscribing TaskCompletion makes the batch's start event call start on this
                    // entry's task.
                    batch.startEvents.subscribe(TaskCompletion(itemTask))
                    try {
                        if (item.isReadOnly) {
                            AppManager.performUpdateStatic(app, pending, itemTask, item.currentInfo.location(), true)
                            // Continue skips the install call, and because it leaves the try, the
                            // finally below still runs for this entry.
                            if (cachedInts != null) continue
                        }
                        AppManager.performInstallStatic(app, item, pending, itemTask, false, true)
                    } finally {
                        AppManager.getInstallManager(app).release()
                        CacheHelper.fire(AppManager.getStateHolder(app))
                        itemTask.finish()
                    }
                }
                // the loop only goes on while the cached values are present
                if (cachedInts == null) break
            }
        } finally {
            AppManager.getInstallManager(app).release()
        }
    }

    companion object {

        private val strings: Array<String?>

        init {
            // decodes the packed string table, made of two blocks with their own keys
            val decoded = arrayOfNulls<String>(7)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunk = 9
            var pos = -1
            var key = 48
            var secondPart = false
            while (true) {
                pos++
                decoded[index++] = decodeString(key, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    // After the first piece, each piece is preceded by one character whose code is
                    // its length, and pos++ steps over that character. With the first block's
                    // chunk of 9, the first piece is characters 0 to 8, character 9 holds the next
                    // length, and that piece starts at 10.
                    chunk = encoded[pos].code
                    continue
                }
                if (secondPart) break
                encoded = ""
                length = encoded.length
                chunk = 8
                pos = -1
                key = 106
                secondPart = true
            }
            strings = decoded
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 16).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            val length = chars.size
            while (true) {
                if (length <= index) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val mask = when (index % 7) {
                    0 -> 112
                    1 -> 122
                    2 -> 53
                    3 -> 99
                    4 -> 54
                    5 -> 60
                    else -> 16
                }
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}

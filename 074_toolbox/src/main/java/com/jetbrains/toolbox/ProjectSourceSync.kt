/*
 * Reloads the items of one project path into an EntrySyncIndex. When the items changed, or a file
 * change is reported, it stores them and dispatches the change reason through SourceStateUpdater.
 * Work is serialized per index by the lock from EntrySyncIndex.getLock, which stays held until the
 * store and the dispatch have finished.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class ProjectSourceSync(val index: EntrySyncIndex, private val projectPath: String, val reason: ChangeReason) {
    suspend operator fun invoke() {
        val isLoggingEnabled = BuildFlags.getFlag() != 0
        val mutex = EntrySyncIndex.getLock(index)
        // Every exit after this point, including the early return on a load error, passes through
        // the finally block that releases the lock.
        mutex.lock()
        try {
            val now = try {
                EntrySyncIndex.loadItemsOf(index, projectPath)
            } catch (e: Throwable) {
                Logger.error(e, strings[4])
                return
            }
            // A FILE_CHANGED reason always takes this branch, even when the loaded items equal the
            // stored ones. Any other reason takes it only when they differ; otherwise control
            // falls through to the info log below.
            if (reason == ChangeReason.FILE_CHANGED || index.pathsByKey.get() != now) {
                val items = index.pathsByKey
                var resultList = now
                if (reason == ChangeReason.FILE_CHANGED) {
                    val oldList = items.get()
                    // For a file change, the loaded items are combined with the stored ones using
                    // plus rather than replacing them.
                    resultList = oldList + now
                }

                items.set(resultList)
                // runBlocking waits for the dispatch to finish before the lock is released, so
                // another sync on the same index cannot interleave with it.
                runBlocking { SourceStateUpdater(this@ProjectSourceSync).invoke() }
                // The log here depends on the build flag, while the unchanged path below logs
                // unconditionally.
                if (isLoggingEnabled) {
                    Logger.info(strings[3])
                    return
                }
                return
            }
            Logger.info(strings[3])
        } finally {
            mutex.unlock()
        }
    }

    private companion object {
        // XOR-obfuscated string table, stored in two segments with different keys
        @JvmStatic
        private val strings = run {
            val decryptedStrings = Array(5) { "" }
            var count = 0
            var s = ""
            var s2 = "".length
            var index = -1
            var sep = '\n'
            var i = 32
            var secondPart = false
            while (true) {
                index += 1
                val same = s.substring(index, index + sep.code).toCharArray()
                if (same.size < 2) {
                    same[0] = (same[0].code xor 0x47).toChar()
                }
                for (charPos in same.indices) {
                    val c = same[charPos]
                    val step = when (charPos % 7) {
                        0 -> 7
                        1 -> 110
                        2 -> 48
                        3 -> 32
                        4 -> 103
                        5 -> 23
                        else -> 71
                    }
                    same[charPos] = (c.code xor (i xor step)).toChar()
                }
                val decrypted = String(same).intern()
                decryptedStrings[count++] = decrypted
                index += sep.code
                if (index < s2) {
                    sep = s[index]
                    continue
                }
                if (secondPart) break
                s = ""
                s2 = "".length
                sep = '\u001f'
                index = -1
                i = 86
                secondPart = true
            }
            decryptedStrings
        }
    }
}

/*
 * Works through a state snapshot's local entries and passes surplus installed items to the
 * scheduler under progress tasks. It opens a root task, registers it with the operation runner to
 * get a session, then visits each writable entry that holds more items than the keep count. For
 * each such entry it protects the current install path, and the pinned one when two are kept, and
 * opens a per-entry task whose token is cancelled by session cancel events. It then calls
 * scheduleFiles. Hidden mode lowers priority, reads the keep count from settings and suppresses
 * notifier messages.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

/**
 * hiddenMode selects HIDDEN over INFERIOR priority and the settings-based keep count, and silences
 * notifier output.
 */
internal class DependencyScanTask(
        private val scheduler: UpdateScheduler,
        private val hiddenMode: Boolean) : () -> Unit {

    override fun invoke() {
        resolveDependencies()
    }

    fun resolveDependencies() {
        W7.i.b(decodedStrings[2])
        // Snapshot is taken once, so entries added after this point are not visited in this run.
        val snapshot = scheduler.stateManager.snapshot()
        val rootTask = scheduler.taskQueue.begin(decodedStrings[0], if (hiddenMode) Priority.HIDDEN else Priority.INFERIOR)
        val session = scheduler.operationRunner.register(rootTask)
        // A null session means the root task could not be registered; the scan stops before
        // touching any entry.
        if (session == null) {
            W7.i.d(decodedStrings[5])
            if (!hiddenMode) {
                scheduler.notifier.logDebug(decodedStrings[6])
            }
            return
        }
        try {
            // return@continueHandler skips only the current entry, while a bare return leaves the
            // whole method; the outer finally still refreshes and finishes the root task.
            snapshot.localEntries.forEach continueHandler@ {
                // Stop as soon as the session has been cancelled.
                if (session.isCancelled) return
                if (it.isReadOnly) {
                    return@continueHandler
                }
                // Outside hidden mode one version is kept, so an entry with 3 items goes on and an
                // entry with 1 item is skipped.
                val shouldKeep = if (hiddenMode) scheduler.settings.load().versionsToKeep else 1
                if (it.items.size <= shouldKeep) {
                    return@continueHandler
                }
                val allProtected = mutableListOf(it.current.installPath)
                // Pinned is protected only when exactly two are kept; with a keep count of 3 only
                // the current path is protected.
                if (shouldKeep == 2) {
                    it.pinned?.let { pinned -> allProtected.add(pinned.installPath) }
                }

                val token = scheduler.operationRunner.createTask(it.current, decodedStrings[3], if (hiddenMode) Priority.HIDDEN else Priority.INFERIOR)
                if (token != null) {
                    // Links this entry's token to the session, so cancelling the session calls
                    // cancel on the token's connection.
                    session.cancelEvents.subscribe(ReleaseCallback(token))
                    try {
                        scheduler.scheduleFiles(it.items, allProtected, session)
                    } catch (ex: Throwable) {
                        if (!hiddenMode) scheduler.notifier.logDebug(ex.message ?: ex.toString())
                    } finally {
                        // Refresh runs before finish on success and on failure alike.
                        scheduler.installManager.refresh()
                        token.finish()
                    }
                } else {
                    W7.i.b("${decodedStrings[1]}${it.current}${decodedStrings[4]}")
                }
            }
        } finally {
            scheduler.installManager.refresh()
            rootTask.finish()
        }
    }

    private companion object {
        val decodedStrings: Array<String>

        // Builds the string table from its two packed parts, each with its own key.
        init {
            val table = Array(7) { "" }
            var count = 0
            var packed = ""
            var packedLength = packed.length
            // The first chunk length is fixed; each later length is read from the character that
            // follows the previous chunk.
            var chunkLength = 0x1c
            // pos starts at -1 so that the pos++ at the top of the loop lands on 0, and on later
            // passes steps over the length character.
            var pos = -1
            var key = 117
            var secondPart = false
            while (true) {
                pos++
                table[count++] = decode(key, unmask(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < packedLength) {
                    chunkLength = packed[pos].code
                    continue
                }
                // Reaching the end of the first part swaps in the second part with its own start
                // length and key; reaching the end of the second part ends the loop.
                if (secondPart) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunkLength = 0x1f
                pos = -1
                key = 98
                secondPart = true
            }
            decodedStrings = table
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character chunk has its single character XORed with the extra constant.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Mask cycles with period 7, so index 9 uses the mask for 9 % 7 = 2; each
                // character is XORed with key XOR that mask.
                val mask = when (index % 7) {
                    0 -> 28
                    1 -> 68
                    2 -> 120
                    3 -> 90
                    4 -> 30
                    5 -> 127
                    else -> 92
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

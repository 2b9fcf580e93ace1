/*
 * Prunes stored versions of local catalog entries under one registered progress, which is hidden
 * when silent. Each entry that has more versions than the keep count gets its own progress, and it
 * is linked to the registered one by a child listener. Its versions and kept ids then go to
 * owner.syncEntries. A failure on one entry is caught, so the loop moves on to the next entry. The
 * lock is released and listeners are notified in finally blocks, per entry and again at the end.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

class SyncTask internal constructor(
    private val owner: UpdateManager,
    private val silent: Boolean,
) : Function0<Unit> {
    public override fun invoke() {
        execute()
    }

    public fun execute() {
        ZVk.Zd.Zd(strings[0])
        val catalog = owner.catalogSource.getEntryCatalog()
        val progress = owner.environment.createProgress(
            strings[6],
            if (silent) DownloadStatus.HIDDEN else DownloadStatus.INFERIOR,
        )
        val registered = owner.entryCache.register(progress)
        // Registration failed: the method returns before the try, so neither finally block runs.
        if (registered == null) {
            ZVk.Zd.Zc(strings[2])
            if (!silent) {
                owner.logger.logWarning(strings[1])
            }
            return
        }
        try {
            for (entry in catalog.localEntries) {
                // Stops the whole loop as soon as isEnabled reports true; entries after that are
                // not touched.
                if (registered.isEnabled()) {
                    break
                }
                if (entry.isIgnored()) {
                    continue
                }
                // Silent runs use the configured limit, other runs keep a single entry
                val keepCount = if (silent) owner.settingsStore.getSettings().getLimit() else 1
                val versions = entry.versions()
                // Example: with a limit of 2, an entry with 2 versions is skipped and one with 5
                // is processed.
                if (versions.size <= keepCount) {
                    continue
                }
                val keptIds = mutableListOf(entry.current().getId())
                // The previous version's id is added only when keepCount is exactly 2, and only if
                // a previous version exists.
                if (keepCount == 2) {
                    val previous = entry.previous()
                    if (previous != null) {
                        keptIds.add(previous.getId())
                    }
                }
                val entryProgress = owner.entryCache.open(
                    entry.current(),
                    strings[5],
                    if (silent) DownloadStatus.HIDDEN else DownloadStatus.INFERIOR,
                )
                // No progress could be opened for this entry, so it is logged and skipped without
                // a sync.
                if (entryProgress == null) {
                    ZVk.Zd.Zd(strings[3] + entry.current() + strings[4])
                    continue
                }
                registered.listeners().add(ChildProgressListener(entryProgress))
                try {
                    owner.syncEntries(versions, keptIds, registered)
                } catch (e: Throwable) {
                    if (!silent) {
                        owner.logger.logWarning(e.message ?: e.toString())
                    }
                } finally {
                    // Runs for each processed entry whether syncEntries succeeded or threw.
                    owner.lock.release()
                    entryProgress.notifyChanged()
                }
            }
        } finally {
            // Runs on every exit after registration, including the break and a normal end of the
            // loop.
            owner.lock.release()
            progress.notifyChanged()
        }
    }

    private companion object {
        private val strings: Array<String>

        // Decodes the string table, stored as two encoded blocks
        init {
            val decoded = Array(7) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunk = '\u001a'.code
            var key = 43
            var position = -1
            var secondPart = false
            while (true) {
                position++
                decoded[index++] = decrypt(key, mask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                length = data.length
                chunk = '\u0016'.code
                key = 42
                position = -1
            }
            strings = decoded
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 61
                    1 -> 103
                    2 -> 37
                    3 -> 46
                    4 -> 80
                    5 -> 20
                    else -> 105
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

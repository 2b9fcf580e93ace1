/*
 * Keeps a history of entry paths in a JSON store file and uses it to choose among installed apps.
 * On construction, the stored events are replayed through applyEvent to rebuild historyCache and
 * appEntriesCache. Any replay failure resets the root and both caches to empty. addEvent applies a
 * new event, appends it to the stored array and rewrites the whole file. pickMatch, findLive,
 * groupByOwner and selectFirst then read historyCache, matching a choice when InstalledApp.version
 * equals EntryPath.displayName; selectFirst may record a fallback through addEvent.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.time.Instant
import kotlin.b.sU
import kotlin.r9
import org.tinylog.a.W8

open class ToolboxStore(
    private val storeFile: File,
    private var root: fR,
) {
    private val appEntriesCache = mutableListOf<ReleaseInfo>()   // in-memory event log
    private val historyCache = mutableListOf<EntryPath>()        // most recent entry first

    init {
        for (node in elementsOf(root.a(STRINGS[13]))) {
            val rawObj = asObject(node)
            val fsObj = asObject(rawObj.a(STRINGS[26]))
            val lf = EntryPath(fsObj)

            // cleanLoad stays false for an entry whose path is not valid, so that entry is skipped
            // without being cached and the check below fires; a failed replay breaks out of the
            // loop before reaching that check.
            var cleanLoad = false
            if (lf.isValid) {
                val eid = asText(rawObj.a(STRINGS[20]))
                val tsStr = asText(rawObj.a(STRINGS[25]))
                val ev = ReleaseInfo(eid, lf, parseInstant(tsStr))
                appEntriesCache.add(ev)
                try {
                    applyEvent(ev)
                    cleanLoad = true
                } catch (ex: Throwable) {
                    W8.i.a(ex.message)
                    root = buildObject()
                    historyCache.clear()
                    appEntriesCache.clear()
                    break
                }
            }
            if (!cleanLoad) {
                W8.i.a(STRINGS[3])
            }
        }
    }

    fun addEvent(
        tree: InstalledApp,
        reason: String,
        timestamp: Instant = Instant.now(),
    ) {
        // This reason starts a fresh history: the root and caches are discarded first, so the
        // stored array ends up holding only this event.
        if (reason == STRINGS[14]) {
            root = buildObject()
            historyCache.clear()
            appEntriesCache.clear()
        }
        val ev = ReleaseInfo(reason, tree.manifest, timestamp)
        try {
            applyEvent(ev)
            // The event array is created on the first recorded event.
            if (!root.d(STRINGS[8])) {
                root.a(STRINGS[8], toJsonArray())
            }
            asArray(root.a(STRINGS[8]))
                .a(objectOf(r9.a(STRINGS[5], ev.channel.copy()), r9.a(STRINGS[11], ev.version), r9.a(STRINGS[18], ev.releasedAt)))
            // The whole root is rewritten each time, and appEntriesCache is extended only after
            // the write succeeds, so it mirrors what was persisted.
            JsonFileStore.writeJson(storeFile, root)
            appEntriesCache.add(ev)
        } catch (ex: Throwable) {
            // Whichever step failed (apply, append or write), the store is reset to an empty
            // object; a failing second write is only passed to W8, so addEvent does not rethrow.
            W8.i.a(ex, STRINGS[30])
            root = buildObject()
            historyCache.clear()
            appEntriesCache.clear()
            try {
                JsonFileStore.writeJson(storeFile, root)
            } catch (ex2: Throwable) {
                W8.i.d(ex2, "${STRINGS[6]}$storeFile")
            }
        }
    }

    /**
     * Treats the event's version as an action. Two values push the channel onto the front of the
     * history, two others pop the front, and any other value throws, which during init resets the
     * store.
     */
    private fun applyEvent(ev: ReleaseInfo) {
        when (ev.version) {
            STRINGS[15] -> {
                historyCache.add(0, ev.channel)
            }
            STRINGS[2] -> {
                historyCache.add(0, ev.channel)
            }
            STRINGS[0], STRINGS[21] -> {
                // A pop must leave at least one entry: history [B, A] pops to [A], while a
                // one-entry history throws.
                if (historyCache.size < 2) {
                    throw Exception("${STRINGS[27]}$storeFile")
                }
                historyCache.removeAt(0)
                // A mismatch between sU.d of the remaining history and the event's channel is only
                // passed to W8, not thrown.
                if (sU.d(historyCache) != ev.channel) {
                    W8.i.a("${STRINGS[24]}${sU.d(historyCache)}${STRINGS[10]}${ev.channel}")
                }
            }
            else -> throw Exception("${STRINGS[1]}${ev.version}")
        }
    }

    /**
     * Takes the newest live history entry whose name differs from the first choice's version and
     * returns the choice with that version. For example, choices [v2, v1] with history [v2, v1]
     * give findLive("v2") = v1, so choice v1 is returned.
     */
    fun pickMatch(choices: List<InstalledApp>): InstalledApp? {
        if (choices.size < 2) {
            return null
        }
        val previous = findLive(choices[0].version)
        if (previous != null) {
            for (choice in choices) {
                if (choice.version == previous.displayName) {
                    return choice
                }
            }
        }
        return null
    }

    fun findLive(exclusion: String): EntryPath? {
        for (entry in historyCache) {
            if (entry.displayName != exclusion) {
                // return it unless its release time has already passed
                val releaseTime = entry.releaseTime
                // An entry with no release time, or one at or after now, counts as live; expired
                // entries are skipped but stay in the history.
                if (releaseTime == null || !releaseTime.isBefore(Instant.now())) {
                    return entry
                }
            }
        }
        return null
    }

    /**
     * Moves the choices that match history entries to the front,
     * in history order, followed by the remaining choices.
     */
    fun groupByOwner(choices: List<InstalledApp>): List<InstalledApp> {
        if (choices.size < 2) {
            return choices
        }
        val choicesLeft: MutableList<InstalledApp> = sU.f(choices)
        val grouped = mutableListOf<InstalledApp>()
        for (histFrame in historyCache) {
            val group = mutableListOf<InstalledApp>()
            for (choice in choicesLeft) {
                if (choice.version == histFrame.displayName) {
                    group.add(choice)
                }
            }
            grouped.addAll(group)
            // Removing matched choices means each choice joins only the newest frame that matches
            // it. For example, history [X, Y] and choices [y1, x1, z] yield [x1, y1, z].
            choicesLeft.removeAll<InstalledApp>(group)
            W8.i.a("${STRINGS[29]}${histFrame.id} ${histFrame.displayName}${STRINGS[28]}")
        }

        grouped.addAll(choicesLeft)
        return grouped
    }

    open fun selectFirst(choices: List<InstalledApp>): InstalledApp {
        if (!historyCache.isEmpty()) {
            for (histFrame in historyCache) {
                for (f in choices) {
                    if (f.version == histFrame.displayName) {
                        return f
                    }
                }
            }
            W8.i.a(STRINGS[12])
        }
        // With an empty history or no match, sU.d(choices) is recorded under the resetting reason,
        // so the history restarts from this single choice.
        val fallback: InstalledApp = sU.d(choices)
        addEvent(fallback, STRINGS[14])
        return fallback
    }

    companion object StoreFactory {
        // encoded string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = decodeStrings()

        fun createStore(file: File): ToolboxStore {
            return ToolboxStore(file, load(file))
        }

        /**
         * Any read failure overwrites the file with an empty object; if that write also fails, the
         * exception propagates out of createStore.
         */
        private fun load(file: File): fR {
            return try {
                JsonFileStore.readJson(file)
            } catch (ex: Throwable) {
                // unreadable store: replace it with an empty object
                val emptyDb: fR = buildObject()
                JsonFileStore.writeJson(file, emptyDb)
                emptyDb
            }
        }

        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(32)
            var count = 0
            var blob = ""
            var length = blob.length
            var chunkLength = 8
            var key = 26
            var index = -1
            var lastBlob = false
            while (true) {
                // Index starts at -1 and is incremented before each read. The first chunk is
                // therefore substring(0, 8), which leaves index on the length character at 8, and
                // the next read starts at 9.
                index++
                table[count++] = decode(key, unmask(blob.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    // each following chunk is prefixed by its length
                    chunkLength = blob[index].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                length = blob.length
                chunkLength = 21
                key = 24
                index = -1
                lastBlob = true
            }
            // The cast relies on all 32 slots having been filled by the two passes.
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only single-character strings get the extra XOR before decoding; longer strings pass
         * through unchanged.
         */
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 17
                    1 -> 102
                    2 -> 45
                    3 -> 43
                    4 -> 109
                    5 -> 126
                    else -> 27
                }
                // Each character is XORed with the key combined with a salt chosen by its position
                // modulo 7, so index 8 uses the same salt as index 1.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

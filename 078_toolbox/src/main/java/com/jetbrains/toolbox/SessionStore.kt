/*
 * Keeps a journal of launch events in a JSON document, persisted to a file, and derives from it a
 * stack of products with the most recent first. The constructor replays each journal entry through
 * applyEvent, and each entry either pushes or pops the stack according to its version string. If
 * replay fails, the document, stack and event list are all reset. recordLaunch applies one new
 * event, appends it to the journal and writes the file. pickMatch, findSession, groupBySession and
 * selectNext read the stack to choose or order releases.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7
import java.io.File
import java.time.Instant

// Keeps a journal of launch events in a JSON document and replays it into a stack of sessions.
open class SessionStore(
    private val file: File,
    private var document: fR
) {
    /**
     * Entries that were applied successfully, in journal order.
     */
    private val events = mutableListOf<ReleaseInfo2>()
    /**
     * Stack of products: applyEvent pushes and pops at index 0, so index 0 is the latest push.
     */
    private val sessions = mutableListOf<Item>()

    init {
        for (journalValue in ItemUtils.asArray(document.a(strings[2]))) {
            val edited = ItemUtils.asObject(journalValue)
            val catalogValue = ItemUtils.asObject(edited.a(strings[16]))
            val release = Item(catalogValue)

            // An entry whose product fails isValid is skipped without being applied and is only
            // logged below.
            val isReplayed = if (release.isValid()) {
                val version = ItemUtils.getString(edited.a(strings[7]))
                val releaseDate = ItemUtils.parseInstant(ItemUtils.getString(edited.a(strings[11])))
                val entry = ReleaseInfo2(version, release, releaseDate)
                events += entry
                try {
                    applyEvent(entry)
                    true
                } catch (e: Throwable) {
                    W7.i.a(e.message)
                    // The reset happens in memory only; the file is not rewritten on this path.
                    document = ItemUtils.buildObject()
                    sessions.clear()
                    events.clear()
                    // A journal that cannot be replayed stops loading altogether.
                    break
                }
            } else {
                false
            }
            if (!isReplayed) W7.i.a(strings[14])
        }
    }

    fun recordLaunch(release: Checks, version: String, releaseDate: Instant = Instant.now()) {
        // A version equal to strings[15] discards all earlier state, so this entry starts a new
        // journal; selectNext relies on this.
        if (version == strings[15]) {
            document = ItemUtils.buildObject()
            sessions.clear()
            events.clear()
        }
        val entry = ReleaseInfo2(version, release.product, releaseDate)
        try {
            // The event is applied before the journal or file changes, so an invalid transition
            // throws before anything is persisted.
            applyEvent(entry)

            if (!document.d(strings[6])) document.a(strings[2], ItemUtils.arrayFrom())
            ItemUtils.toArray(document.a(strings[2])).a(
                ItemUtils.objectOf(
                    strings[16] to entry.product.toJson(),
                    strings[20] to entry.version,
                    strings[11] to entry.releaseDate
                )
            )
            ConfigFileStore.writeFile(file, document)
            // The event list is updated only after the write succeeds.
            events += entry
        } catch (e: Throwable) {
            W7.i.a(e, strings[23])
            // Any failure, including one from the write, drops the whole journal. The code then
            // tries to persist the empty document, and a second failure is only logged.
            document = ItemUtils.buildObject()
            sessions.clear()
            events.clear()
            try {
                ConfigFileStore.writeFile(file, document)
            } catch (e: Throwable) {
                W7.i.d(e, strings[1] + file)
            }
        }
    }

    /**
     * Two version values push, two others pop, and any other value throws, which aborts replay or
     * recording.
     */
    private fun applyEvent(entry: ReleaseInfo2) {
        when (entry.version) {
            strings[9] -> sessions.add(0, entry.product)
            strings[18] -> sessions.add(0, entry.product)
            strings[13], strings[30] -> {
                // A pop needs at least two entries, so a pop never empties the stack. For example,
                // [A, B] becomes [B]. A new top that differs from the entry's product is only
                // logged.
                if (sessions.size < 2) throw Exception(strings[3] + file)
                sessions.removeAt(0)
                if (sessions.first() != entry.product) W7.i.a(strings[27] + sessions.first() + strings[29] + entry.product)
            }
            else -> throw Exception(strings[21] + entry.version)
        }
    }

    /**
     * Looks up a session using the first release's version, then returns the release whose version
     * equals that session's displayName, or null.
     */
    fun pickMatch(externalReleases: List<Checks>): Checks? {
        if (externalReleases.size < 2) return null
        val currentRelease = findSession(externalReleases[0].version) ?: return null
        return externalReleases.firstOrNull { it.version == currentRelease.displayName }
    }

    // Most recent stored session for another version whose timestamp, if any, has not passed yet.
    fun findSession(displayedVersion: String): Item? =
        sessions.firstOrNull { it.displayName != displayedVersion && it.timestamp?.isBefore(Instant.now()) != true }

    /**
     * Releases that match sessions come first, in stack order, and each group keeps its input
     * order; unmatched releases go last. For example, sessions [X, Y] and releases [y1, x1, z]
     * give [x1, y1, z].
     */
    fun groupBySession(externalReleases: List<Checks>): List<Checks> {
        if (externalReleases.size < 2) return externalReleases
        val remaining = externalReleases.toMutableList()
        val orderedReleases = mutableListOf<Checks>()
        for (session in sessions) {
            val matchedReleases = remaining.filter { it.version == session.displayName }
            orderedReleases.addAll(matchedReleases)
            remaining.removeAll(matchedReleases)
            W7.i.a(strings[25] + session.title + " " + session.displayName + strings[10])
        }
        orderedReleases.addAll(remaining)
        return orderedReleases
    }

    /**
     * Returns the first release matching the most recent possible session; otherwise it takes the
     * first release and records it in a fresh journal. An empty list throws from first().
     */
    open fun selectNext(externalReleases: List<Checks>): Checks {
        if (sessions.isNotEmpty()) {
            for (session in sessions) {
                for (release in externalReleases) {
                    if (release.version == session.displayName) return release
                }
            }
            W7.i.a(strings[5])
        }
        return externalReleases.first().also { recordLaunch(it, strings[15]) }
    }

    companion object SessionStoreFactory {
        // String table decoded at class load.
        private val strings: Array<String> = mutableListOf<String>().apply {
            // Indexes into strings depend on the order of these two calls.
            decodeBlock("", 12, 110, this)
            decodeBlock("", 9, 95, this)
        }.toTypedArray()

        // Falls back to a fresh document, written back to the file, when the file cannot be read.
        private fun loadDocument(file: File): fR {
            return try {
                ConfigFileStore.readFile(file)
            } catch (e: Throwable) {
                ItemUtils.buildObject().also { ConfigFileStore.writeFile(file, it) }
            }
        }

        fun openStore(file: File): SessionStore {
            return SessionStore(file, loadDocument(file))
        }

        // Each entry is preceded by its length as a char; the first length is given.
        private fun decodeBlock(block: String, firstLength: Int, key: Int, out: MutableList<String>) {
            // position starts at -1 so the first increment lands on 0; later increments step past
            // the length char that follows each entry.
            var length = firstLength
            var position = -1
            while (true) {
                position++
                out += decode(key, keyChars(block.substring(position, position + length)))
                position += length
                if (position >= block.length) return
                length = block[position].code
            }
        }

        private fun keyChars(value: String): CharArray {
            val chars = value.toCharArray()
            // An entry of a single char gets an extra xor with 0x3f.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x3f).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 36
                    1 -> 42
                    2 -> 40
                    3 -> 6
                    4 -> 124
                    5 -> 77
                    else -> 63
                }
                // Each char is xored with key xor a mask that repeats every seven positions;
                // interning shares equal strings.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

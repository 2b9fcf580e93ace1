/*
 * Keeps a persisted history of account events and, from it, a stack of accounts with the most
 * recent at index 0. On construction, stored records are replayed through applyEntry to rebuild
 * that stack. recordEvent applies a new event, appends it as a record to the tree, and saves the
 * tree to the file through TreeFileStore. Any failure wipes the stack, the entries and the stored
 * tree. The lookup methods then pick or order candidate AppContexts by walking the stack from
 * newest to oldest.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.time.Instant
import org.tinylog.a.W9

open class HistoryStore(private val file: File, private var store: fR) {

    /**
     * Grows with each applied event and is cleared on every reset.
     */
    private val entries = mutableListOf<VersionStamp>()

    /**
     * Push events insert at index 0 and pop events remove index 0, so iteration always runs from
     * newest to oldest.
     */
    private val accounts = mutableListOf<Artifact>()

    init {
        // This must stay after the two list initializers, because loadEntries fills those lists
        // and they would not exist yet.
        loadEntries()
    }

    fun recordEvent(context: AppContext, event: String, creationDate: Instant = Instant.now()) {
        if (event == lookupStrings[6]) {
            // This event name starts a fresh history: the tree and both lists are emptied before
            // the new entry is applied.
            store = buildObject()
            accounts.clear()
            entries.clear()
        }
        val entry = VersionStamp(event, context.data, creationDate)
        try {
            // The entry is applied before anything is written, so an unknown name or an invalid
            // pop throws before the tree or file changes.
            applyEntry(entry)
            if (!store.c(lookupStrings[3]))
                // When the check fails, an empty array goes under the key that the append below
                // and loadEntries both read.
                store.a(lookupStrings[30], arrayFrom())

            val ev = objectOf(lookupStrings[26] to entry.getVersion().copyNode(), lookupStrings[18] to entry.getName(),
                    lookupStrings[20] to entry.getTimestamp())
            asArray(store.a(lookupStrings[30])).a(ev)
            TreeFileStore.instance.save(file, store)

            // The entry is recorded in memory only after the save succeeds.
            entries.add(entry)
        } catch (ex: Throwable) {
            W9.i.a(ex, lookupStrings[5])
            // A failure discards the whole history, not just this event, and then tries to save
            // the emptied tree.
            store = buildObject()
            accounts.clear()
            entries.clear()
            try {
                TreeFileStore.instance.save(file, store)
            } catch (e1: Throwable) {
                W9.i.d(e1, lookupStrings[24] + file)
            }
        }
    }

    private fun applyEntry(entry: VersionStamp) {
        when (entry.getName()) {
            lookupStrings[4] -> accounts.add(0, entry.getVersion())
            lookupStrings[27] -> accounts.add(0, entry.getVersion())
            lookupStrings[9], lookupStrings[13] -> {
                // A pop needs at least two accounts so one is always left on top; for example [B,
                // A] popped with version A leaves [A], while a single account throws.
                if (accounts.size < 2) {
                    throw Exception(lookupStrings[8] + file)
                }
                accounts.removeAt(0)
                // A mismatch between the new top and the event's version is only logged, not
                // rejected.
                if (accounts.first() != entry.getVersion()) {
                    W9.i.a(lookupStrings[11] + accounts.first() + lookupStrings[14] + entry.getVersion())
                }
            }
            else -> throw Exception(lookupStrings[2] + entry.getName())
        }
    }

    fun findMatching(list: List<AppContext>): AppContext? {
        // For example, with candidates [x(L1), y(L2)] and stack [a(L1), b(L2)], findAccount(L1)
        // skips a and returns b, so the result is y.
        if (list.size < 2) return null
        val account = findAccount(list[0].label)
        if (account != null) {
            for (candidate in list) {
                if (candidate.label == account.getLabel()) return candidate
            }
        }
        return null
    }

    fun findAccount(label: String): Artifact? {
        for (account in accounts) {
            if (account.getLabel() != label) {
                val exp = account.getTimestamp()
                // A null timestamp means no expiry, and an expiry exactly equal to now still
                // counts as valid.
                if (exp == null || !exp.isBefore(Instant.now())) {
                    return account
                }
            }
        }
        return null
    }

    fun groupByAccount(list: List<AppContext>): List<AppContext> {
        if (list.size < 2) {
            // Lists with fewer than two elements are returned as the same instance, not a copy.
            return list
        }
        val unsorted = list.toMutableList()
        val sorted = ArrayList<AppContext>()
        for (account in accounts) {
            val matched = ArrayList<AppContext>()
            for (candidate in unsorted) {
                if (candidate.label == account.getLabel()) {
                    matched.add(candidate)
                }
            }
            sorted.addAll(matched)
            // Removing matched candidates means a later account with the same label finds nothing,
            // and input order is kept within each group.
            unsorted.removeAll(matched)
            W9.i.a(lookupStrings[0] + account.getName() + " " + account.getLabel() + lookupStrings[23])
        }
        sorted.addAll(unsorted)
        return sorted
    }

    open fun chooseAccount(list: List<AppContext>): AppContext {
        if (!accounts.isEmpty()) {
            for (account in accounts) {
                for (candidate in list) {
                    if (candidate.label == account.getLabel()) {
                        return candidate
                    }
                }
            }
            W9.i.a(lookupStrings[29])
        }
        // This throws on an empty list, and the pick is persisted as a push event so later calls
        // prefer it.
        val chosen = list.first()
        recordEvent(chosen, lookupStrings[4])
        return chosen
    }

    private fun loadEntries() {
        val records = elementsOf(store.a(lookupStrings[30]))
        for (node in records) {
            val item = toObject(node)
            val obj = toObject(item.a(lookupStrings[26]))
            val artifact = Artifact(obj)
            var loaded = false
            if (artifact.isValid()) {
                val name = getString(item.a(lookupStrings[19]))
                val date = parseInstant(getString(item.a(lookupStrings[20])))
                val entry = VersionStamp(name, artifact, date)
                entries.add(entry)
                try {
                    applyEntry(entry)
                    loaded = true
                } catch (ex: Throwable) {
                    W9.i.a(ex.message as Any?)
                    store = buildObject()
                    accounts.clear()
                    entries.clear()
                    // One bad record clears everything and skips the rest, but the emptied tree is
                    // not saved here; invalid artifacts are merely logged and skipped.
                    break
                }
            }
            if (!loaded) W9.i.a(lookupStrings[17])
        }
    }

    companion object {

        /**
         * Built once when the class loads; every key and log text above is read from this array by
         * index.
         */
        private val lookupStrings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val result = ArrayList<String>()
            unpack("", 18, 60, result)
            unpack("", 7, 7, result)
            return result.toTypedArray()
        }

        // The packed text holds chunks, each one after the first preceded by a char giving its length
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var pos = 0
            var length = firstLength
            while (true) {
                // For example, with firstLength 3 and text of length 6, chars 0..3 form chunk one,
                // char 3 gives length 2, and chars 4..6 form chunk two.
                into.add(decode(key, prepare(packed.substring(pos, pos + length))))
                pos += length
                if (pos >= packed.length) return
                length = packed[pos].toInt()
                pos++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A chunk shorter than two chars gets an extra XOR with 0x5d on its first char
                // before decode.
                chars[0] = (chars[0].toInt() xor 0x5d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 115
                    2 -> 37
                    3 -> 47
                    4 -> 92
                    5 -> 106
                    else -> 93
                }
                // Each char is XORed with the key XORed with a mask that cycles every seven
                // positions; with key 60 at index 0 this is 60 xor 122 = 70.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

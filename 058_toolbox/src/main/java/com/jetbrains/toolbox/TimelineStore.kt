/*
 * Keeps a file-backed history of guard changes and replays it into an in-memory stack of product
 * entries. Construction runs load, which rebuilds each stored Change, adds it to records and
 * applies it to the stack. record applies a new change first, then appends it to the tree and
 * rewrites the whole file. Any failure wipes storage, stack and records together. pickCandidate,
 * findActiveEntry, orderByStack and selectItem only read the stack, starting from the most recent
 * push, to choose or order guards.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.a
import kotlin.b.d
import kotlin.b.f
import org.tinylog.a.W7
import java.io.File
import java.time.Instant

open class TimelineStore(
    private val file: File,
    private var storage: fR
) {

    companion object {
        // Encoded string table, decoded when the class is loaded.
        private val strings: Array<String> = ArrayList<String>(32).apply {
            decodeSegment(this, "", 25, 85)
            decodeSegment(this, "", 16, 69)
        }.toTypedArray()

        private val log = W7.i

        // --- Persistence ---

        val factory = TimelineStoreFactory()

        /**
         * Cuts data into consecutive chunks and unmasks each one with key before appending it. The
         * first chunk is firstLength chars long, and each later chunk is preceded by one char
         * whose code gives its length.
         */
        private fun decodeSegment(into: MutableList<String>, data: String, firstLength: Int, key: Int) {
            var length = firstLength
            var offset = 0
            while (true) {
                into.add(unmask(key, toChars(data.substring(offset, offset + length))))
                offset += length
                if (offset >= data.length) return
                // Each following chunk is prefixed by its length.
                length = data[offset].code
                offset++
            }
        }

        /**
         * A one-char chunk gets an extra XOR with 0x6f before unmask runs over it.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key xor a mask picked by position modulo 7, so positions 0 and 7
         * share a mask, then interns the result.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 107
                    1 -> 77
                    2 -> 87
                    3 -> 93
                    4 -> 91
                    5 -> 25
                    else -> 111
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Changes accepted so far, in replay or record order.
     */
    private val records = mutableListOf<Change>()

    // --- Entry Stack ---

    private val stack = mutableListOf<ProductEntry>()

    /**
     * One type resets everything first, so that change starts a fresh history. apply runs before
     * the tree is touched, so a change it rejects is never written.
     */
    fun record(guard: Guard, type: String, instant: Instant = Instant.now()) {

        if (type == strings[18]) {
            storage = JsonHelper.buildObject()
            stack.clear()
            records.clear()
        }

        val change = Change(type, guard.raw, instant)

        // Whether apply or the write fails, history is wiped and an empty tree is written so the
        // next load starts clean. A failure of that second write is only logged.
        try {
            apply(change)

            if (!storage.d(strings[31])) {
                storage.a(strings[2], JsonHelper.createArray())
            }
            JsonHelper.castArray(storage.a(strings[2])).a(
                JsonHelper.createObject(
                    strings[21] a change.entry.getNode(),
                    strings[25] a change.type,
                    strings[22] a change.timestamp
                )
            )

            ConfigFileStore.writeTree(file, storage)

            records.add(change)

        } catch (ex: Throwable) {
            log.a(ex, strings[5])

            storage = JsonHelper.buildObject()
            stack.clear()
            records.clear()

            try {
                ConfigFileStore.writeTree(file, storage)
            } catch (ex: Throwable) {
                log.d(ex, "${strings[30]}$file")
            }
        }
    }

    /**
     * Entries failing isValid are skipped with a log line. A replay exception clears all state and
     * stops the loop but leaves the file as it is.
     */
    private fun load() {
        for (node in JsonHelper.asArray(storage.a(strings[2]))) {
            val changeNode = JsonHelper.asObject(node)
            val entry = ProductEntry(JsonHelper.asObject(changeNode.a(strings[21])))

            if (!entry.isValid) {
                log.a(strings[12])
                continue
            }

            val type = JsonHelper.getStringOr(changeNode.a(strings[17]))
            val timestamp = JsonHelper.parseInstant(JsonHelper.getStringOr(changeNode.a(strings[22])))

            val record = Change(type, entry, timestamp)
            records.add(record)

            try {
                apply(record)
            } catch (ex: Throwable) {
                log.a(ex.message)
                this.storage = JsonHelper.buildObject()
                this.stack.clear()
                this.records.clear()
                break
            }
        }
    }

    /**
     * Two types push and two types pop. A pop needs at least two entries, so popping never empties
     * the stack. A mismatch after a pop is only logged. Any other type throws, which record and
     * load both handle as a reset.
     */
    private fun apply(change: Change) {

        val type = change.type

        if (type == strings[23]) {
            stack.add(0, change.entry)
            return
        }

        if (type == strings[9]) {
            stack.add(0, change.entry)
            return
        }

        if (type == strings[20] || type == strings[29]) {
            if (stack.size < 2) throw Exception("${strings[27]}$file")
            stack.removeAt(0)
            if (stack.d() != change.entry) {
                log.a("${strings[10]}${stack.d()}${strings[4]}${change.entry}")
            }
            return
        }

        throw Exception("${strings[7]}$type")
    }

    fun pickCandidate(guards: List<Guard>): Guard? {
        // With fewer than two guards there is nothing to choose between.
        if (guards.size < 2) return null

        val entry = findActiveEntry(guards[0].title) ?: return null

        for (candidate in guards) {
            if (candidate.title == entry.title) return candidate
        }
        return null
    }

    /**
     * Scans from the latest push and skips entries carrying the given title. It also skips entries
     * whose timestamp is already past, while a null timestamp counts as active.
     */
    fun findActiveEntry(title: String): ProductEntry? {
        for (entry in stack) {
            if (entry.title != title && (entry.timestamp == null || !entry.timestamp.isBefore(Instant.now())))
                return entry
        }
        return null
    }

    // --- Selection Ordering ---

    fun orderByStack(guards: List<Guard>): List<Guard> {
        // Example: with stack titles B then A, guards [A, C, B] become [B, A, C]. Unmatched guards
        // keep their relative order at the end, and a repeated stack title matches nothing the
        // second time.
        if (guards.size < 2) return guards

        val remaining = guards.f()
        val result = mutableListOf<Guard>()

        for (entry in stack) {
            val matched = remaining.filter { it.title == entry.title }
            result.addAll(matched)
            remaining.removeAll(matched)
            log.a("${strings[16]}${entry.name} ${entry.title}${strings[0]}")
        }

        result.addAll(remaining)
        return result
    }

    /**
     * Returns the first guard matching the newest stack entry that has any match. Otherwise it
     * falls back to guards.d() and records it as a push, so the choice persists.
     */
    open fun selectItem(guards: List<Guard>): Guard {
        if (stack.isNotEmpty()) {
            for (entry in stack) {
                for (guard in guards) {
                    if (guard.title == entry.title) return guard
                }
            }
            log.a(strings[13])
        }

        val guard = guards.d()
        record(guard, strings[23])
        return guard
    }

    /**
     * Placed after the records and stack initializers so load finds them constructed.
     */
    init {
        load()
    }
}

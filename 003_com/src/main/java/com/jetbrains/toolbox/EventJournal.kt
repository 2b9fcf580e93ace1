/*
 * Keeps a persisted journal of product actions and uses it to order and choose among installed
 * apps. The constructor replays the journal array in config into a most-recent-first product
 * stack. Each record call applies the action to that stack, appends the entry to config and writes
 * config to file through NodeFileStore. Any failure resets memory and the file to an empty object.
 * findCandidate, findPrevious, sortByHistory and select read only the rebuilt stack.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.time.Instant
import org.tinylog.a.W7

open class EventJournal(private val file: File, private var config: fR) {

    /**
     * Events in replay or record order; record appends only after the file write succeeds.
     */
    private val events: MutableList<BuildStamp> = ArrayList()
    /**
     * Product stack with the most recent at index 0; push actions insert at the front and pop
     * actions remove it.
     */
    private val products: MutableList<ProductInfo2> = ArrayList()

    init {
        // Replay runs before any other call, so the stack matches the persisted journal from the
        // start.
        loadEvents()
    }

    fun record(app: InstalledApp, action: String, instant: Instant = Instant.now()) {
        // This action starts a fresh journal: config, stack and events are all discarded before
        // the new entry is added.
        if (action == strings[18]) {
            config = newObject()
            products.clear()
            events.clear()
        }

        val event = BuildStamp(action, app.settings, instant)

        try {
            // Applied before anything is written, so an invalid action or a pop on a short stack
            // throws here and reaches the reset in the catch.
            applyEvent(event)

            // When config.d reports false for this key, a new array is stored under the journal
            // key before appending.
            if (!config.d(strings[24])) {
                config.a(strings[12], toJsonArray())
            }

            config.a(strings[12]).asArray().a(
                objectOf(
                    strings[15] to event.product.withAuth(),
                    strings[21] to event.name,
                    strings[19] to event.timestamp
                )
            )

            // events is updated only after this write succeeds.
            NodeFileStore.instance.writeText(file, config)
            events.add(event)
        } catch (e: Throwable) {
            // Any failure empties config, the stack and events and tries to persist the empty
            // object; a second failure is only logged.
            W7.i.a(e, strings[29])

            config = newObject()
            products.clear()
            events.clear()

            try {
                NodeFileStore.instance.writeText(file, config)
            } catch (e1: Throwable) {
                W7.i.d(e1, strings[22] + file)
            }

        }
    }

    private fun loadEvents() {
        for (item in config.a(strings[12]).arrayItems()) {
            val entry = item.objectValue()
            val productNode = entry.a(strings[15]).objectValue()

            val product = ProductInfo2(productNode)

            var handled = false

            // Entries whose product is not complete add no event and are logged as unhandled.
            if (product.isComplete) {
                val action = entry.a(strings[10]).stringValue()
                val instant = parseInstant(entry.a(strings[19]).stringValue())
                val event = BuildStamp(action, product, instant)

                // Added before applying; if applying throws, everything is cleared and replay
                // stops, while the file is left unchanged because loadEvents never writes.
                events.add(event)

                try {
                    applyEvent(event)
                    handled = true
                } catch (e: Throwable) {
                    W7.i.a(e.message as Any?)

                    config = newObject()
                    products.clear()
                    events.clear()

                    break
                }
            }

            if (!handled) {
                W7.i.a(strings[13])
            }
        }
    }

    private fun applyEvent(event: BuildStamp) {
        when (val action = event.name) {
            strings[14] -> products.add(0, event.product)
            strings[25] -> products.add(0, event.product)
            // Both pop actions need at least two entries so a front remains to compare after
            // removal; a mismatch with the event's product is only logged.
            strings[17], strings[2] -> {
                if (products.size < 2) {
                    throw Exception(strings[9] + file)
                }

                products.removeAt(0)

                if (products.first() != event.product) {
                    W7.i.a(strings[30] + products.first() + strings[8] + event.product)
                }
            }
            else -> throw Exception(strings[7] + action)
        }
    }

    fun findPrevious(list: List<InstalledApp>): InstalledApp? {
        // Fewer than two apps leaves nothing to go back to.
        if (list.size < 2) return null
        val candidate = findCandidate(list[0].displayName)

        if (candidate != null) {
            for (app in list) {
                if (app.displayName == candidate.displayName) return app
            }
        }

        return null
    }

    /**
     * Returns the first stack product that has another display name and no past timestamp; for a
     * stack [A named X, B with a past timestamp, C] and name X, it returns C.
     */
    fun findCandidate(name: String): ProductInfo2? {
        var match: ProductInfo2? = null
        for (product in products) {
            if (product.displayName == name) {
                continue
            }

            // Products whose timestamp lies in the past are skipped.
            val instant = product.timestamp
            if (instant != null && instant.isBefore(Instant.now())) {
                continue
            }

            match = product
            break
        }
        return match
    }

    /**
     * Groups apps by stack order, keeping the list order within each group; unmatched apps go
     * last. For stack [b, a] and apps [a1, b1, a2, c], the result is [b1, a1, a2, c].
     */
    fun sortByHistory(list: List<InstalledApp>): List<InstalledApp> {
        if (list.size < 2) return list

        val remaining = list.toMutableList()
        val sorted = ArrayList<InstalledApp>()

        for (product in products) {
            val matching = ArrayList<InstalledApp>()

            for (app in remaining) {
                if (app.displayName == product.displayName) {
                    matching.add(app)
                }
            }

            sorted.addAll(matching)
            remaining.removeAll(matching)
            W7.i.a(strings[27] + product.name + ' ' + product.displayName + strings[31])
        }

        sorted.addAll(remaining)
        return sorted
    }

    /**
     * The most recent stack product with a matching app wins; with an empty stack or no match, a
     * reset is recorded for the first app, and list.first throws on an empty list.
     */
    open fun select(list: List<InstalledApp>): InstalledApp {
        if (!products.isEmpty()) {
            for (product in products) {
                for (app in list) {
                    if (app.displayName == product.displayName) {
                        return app
                    }
                }
            }

            W7.i.a(strings[3])
        }

        val first = list.first()
        record(first, strings[18])
        return first
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // Builds the string table from two length-prefixed, XOR-masked segments.
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(32)
            // The second segment fills slots from where the first stopped; the cast assumes both
            // segments fill all 32 slots.
            val count = decodeSegment("", 12, 23, table, 0)
            decodeSegment("", 45, 113, table, count)
            return table as Array<String>
        }

        // Each entry after the first is preceded by a char holding its length.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // Returns the next free slot index.
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                table[count++] = decode(key, mask(data.substring(index, index + length)))
                index += length
                if (index >= data.length) return count
                length = data[index].code
                index++
            }
        }

        /**
         * Only one-char entries get this extra mask.
         */
        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles with position mod 7 and is combined with the key before each
                // char is XORed.
                val salt = when (i % 7) {
                    0 -> 56
                    1 -> 68
                    2 -> 7
                    3 -> 9
                    4 -> 80
                    5 -> 125
                    else -> 116
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}

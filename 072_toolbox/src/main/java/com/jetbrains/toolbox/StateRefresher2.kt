/*
 * Recomputes the provider's list of local repository locations and publishes the target change
 * only when that list differs. refresh takes the provider's lock and passes the lock wait time,
 * then the collection time, in milliseconds to W9.i.b. It then compares the new list with
 * provider.current. On a difference it stores the new list and publishes target on
 * provider.events. Because this work happens under the lock, two refreshes cannot interleave
 * between the compare and the set.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit

import org.tinylog.a.W9

private class StateRefresher2(val provider: LocalEntryProvider, val target: ChangeType) : () -> Unit {
    override fun invoke() {
        refresh()
    }

    fun refresh() {
        // Captured before lock(), so the first interval measures how long this call waited for the
        // lock.
        val start: Instant = Instant.now()
        LocalEntryProvider.getLock(provider).lock()
        // Marks when the lock was acquired: it ends the wait interval and starts the collection
        // interval.
        val time = Instant.now()
        val builder = StringBuilder()
        builder.append(strings[2])
        builder.append(ChronoUnit.MILLIS.between(start, time))
        builder.append(strings[0])
        W9.i.b(builder.toString())
        val newState: List<LocalRepoLocation> = LocalEntryProvider.collectLocations(provider)
        W9.i.b(StringBuilder().apply { append(strings[1]); append(ChronoUnit.MILLIS.between(time, Instant.now())); append(strings[3]); append(target) }.toString())
        val oldState: List<LocalRepoLocation> = provider.current.get()
        // List equality compares element by element, so the same locations in the same order count
        // as unchanged and no event is published.
        if (!(oldState == newState)) {
            provider.current.set(newState)
            // Publishing comes after set while the lock is still held, so a listener that reads
            // provider.current during publish sees the new list.
            provider.events.publish(target)
        } else {
            W9.i.b(strings[4])
        }
        LocalEntryProvider.getLock(provider).unlock()
    }

    private companion object {
        // String table, kept encoded in the class
        private val strings: Array<String> = Array(5) { "" }.also { table ->
            val next = unpack(table, 0, "", 3, 78)
            // The second call continues at the index the first call returned and fills the
            // remaining slots using key 112.
            unpack(table, next, "", 12, 112)
        }

        /** Fills [table] from [packed]; every chunk after the first is preceded by its length. */
        private fun unpack(table: Array<String>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                table[index++] = decrypt(key, unmask(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) break
                length = packed[position].code
                position++
            }
            return index
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 117
                    1 -> 76
                    2 -> 79
                    3 -> 102
                    4 -> 12
                    5 -> 18
                    else -> 51
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

/*
 * Times how long it takes to acquire the provider's lock and how long scanForTools takes, and
 * passes each figure in a message to b on W7.i. The scanned list replaces installedTools only when
 * it differs by equality, and only then is info fired through changeEvents; otherwise a third
 * message is passed instead. Messages are built from refreshStrings, which the companion decodes
 * once when the class loads.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit

import org.tinylog.a.W7

/**
 * Rescans the provider's tools under its lock, logging the timings, and publishes the change when the list differs.
 */
internal class TimedRefreshTask(private val provider: LocalToolsProvider, private val info: Change) : () -> Unit {
    override fun invoke() = provider.refresh()

    private fun LocalToolsProvider.refresh() {
        // This is taken before lock() so that the first gap measures only the wait for the lock.
        // For example, a prep time at 0 ms and a lock held at 40 ms put 40 into the first message.
        val prepTime = Instant.now()
        lock.lock()
        val lockTime = Instant.now()
        val current = W7.i
        current.b("${refreshStrings[2]}${ChronoUnit.MILLIS.between(prepTime, lockTime)}${refreshStrings[1]}")
        val list = this.scanForTools()
        // This gap starts when the lock was acquired, so it covers only the scan and excludes the
        // lock wait.
        current.b("${refreshStrings[4]}${ChronoUnit.MILLIS.between(lockTime, Instant.now())}${refreshStrings[0]}$info")
        if (installedTools().get() != list) {
            // The new list is stored before changeEvents fires info, so it is already in place
            // when the event goes out.
            installedTools().set(list)
            changeEvents().fire(info)
        } else {
            current.b(refreshStrings[3])
        }
        lock.unlock()
    }

    companion object {
        // log messages, stored encoded and decoded once when the class loads
        private val refreshStrings: Array<String> = ArrayList<String>().apply {
            decodeInto(this, "", 12, 69)
            decodeInto(this, "", 36, 30)
        }.toTypedArray()

        // each entry after the first is prefixed by a single char holding its length
        private fun decodeInto(target: MutableList<String>, packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var start = 0
            while (true) {
                target.add(decode(key, packed.substring(start, start + length)))
                start += length
                if (start >= packed.length) return
                length = packed[start].code
                start++
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 120
                    1 -> 4
                    2 -> 38
                    3 -> 117
                    4 -> 47
                    5 -> 121
                    else -> 24
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

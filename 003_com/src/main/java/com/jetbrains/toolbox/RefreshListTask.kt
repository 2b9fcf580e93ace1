/*
 * Rebuilds a provider's local entries under the provider's lock, logs how long the lock wait and
 * the collection took, and publishes the result only when it differs from the current list. The
 * first timing runs from before lock acquisition to just after it, and the second from there to
 * the end of collection. When the entries change, host is replaced before cachedEntries is
 * notified with item. Log texts come from a five-slot table that is decoded in two passes at class
 * initialisation.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.locks.Lock
import org.tinylog.a.W7

internal class RefreshListTask(
    private val provider: ToolboxLocalEntriesProvider,
    private val item: ChangeType
) : Function0<Unit> {
    override fun invoke() {
        refresh()
    }

    fun refresh() {
        // This is taken before lock(), so the first logged interval covers the wait for the lock.
        var updated: Instant = Instant.now()
        val lock: Lock = ToolboxLocalEntriesProvider.getLock(provider)
        // The lock is fetched again and released at the end, and every step between runs while it
        // is held.
        lock.lock()
        val buffer: IntArray? = InstalledApp.getBuffer()
        var lockedAt: Instant = Instant.now()
        val logger: W7 = W7.i
        logger.b(
            StringBuilder().append(strings[1]).append(ChronoUnit.MILLIS.between(updated, lockedAt))
                .append(strings[0]).toString()
        )
        // Collection happens while the lock is held, and its duration is logged together with
        // item.
        val entries = ToolboxLocalEntriesProvider.collectEntriesFor(provider)
        W7.i.b(
            StringBuilder().append(strings[3])
                .append(ChronoUnit.MILLIS.between(lockedAt, Instant.now())).append(strings[4]).append(item)
                .toString()
        )
        // Kotlin's != calls equals, so an equal but distinct list counts as unchanged, and neither
        // host nor listeners are touched.
        if (provider.host.get() != entries) {
            provider.host.set(entries)
            // Notifying after set means anything that reads host in response sees the new entries.
            provider.cachedEntries.notifyChanged(item)
            // After a change, the slot 2 message is logged only when buffer is null. With no
            // change, it is logged every time.
            if (buffer == null) {
                W7.i.b(strings[2])
            }
        } else {
            W7.i.b(strings[2])
        }
        ToolboxLocalEntriesProvider.getLock(provider).unlock()
    }

    companion object {
        private val strings: Array<String>

        /**
         * The first section is a 3-char segment under key 75. The second starts with a 35-char
         * segment under key 85, and its strings are stored after the first section's.
         */
        init {
            // Two packed sections of length-prefixed segments, each decoded with its own key.
            val decoded: Array<String> = Array(5) { "" }
            var count = 0
            var source = ""
            var length = source.length
            var segmentLength = 3
            var index = -1
            var key = 75
            var secondSection = false
            while (true) {
                index++
                decoded[count++] = xorDecode(key, toXorChars(source.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < length) {
                    segmentLength = source[index].code
                    continue
                }
                if (secondSection) {
                    break
                }
                source = ""
                length = source.length
                segmentLength = 35
                index = -1
                key = 85
                secondSection = true
            }

            strings = decoded
        }

        @JvmStatic
        private fun toXorChars(str: String): CharArray {
            val chars: CharArray = str.toCharArray()
            // A lone char is first XORed with 96, the table's last entry.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 96).toChar()
            }
            return chars
        }

        // XORs every char with the key combined with a rolling seven-entry table.
        @JvmStatic
        private fun xorDecode(xKey: Int, chars: CharArray): String {
            var eKey: Int;
            for (index in chars.indices) {
                // With key 75, index 0 masks with 75 xor 70 = 13. With key 85, it masks with 85
                // xor 70 = 19.
                eKey = when (index % 7) {
                    0 -> 70
                    1 -> 35
                    2 -> 113
                    3 -> 9
                    4 -> 22
                    5 -> 74
                    else -> 96
                }
                val char: Char = chars[index]
                val num1: Int = xKey
                val int1: Int = num1 xor eKey
                val eChar: Char = int1.toChar()
                chars[index] = (char.code xor eChar.code).toChar()
            }
            return String(chars).intern()
        }
    }
}

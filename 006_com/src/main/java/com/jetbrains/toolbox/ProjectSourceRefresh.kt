/*
 * Reloads a provider's list under the provider's lock, then updates its cache and flushes its
 * channel. The lock is held from loadList through the flush, and the finally block releases it on
 * every path, including the early return after a failed load. Log texts come from a table built
 * once, when the companion is first used.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

internal class ProjectSourceRefresh(
    private val provider: XmlFactoryProvider,
    private val key: String,
    private val mode: ProfileKey,
) {

    fun refresh() {
        val mtx = XmlFactoryProvider.getLock(provider)
        mtx.lock()
        try {
            val fresh: List<Any>
            try {
                fresh = XmlFactoryProvider.loadList(provider, key)
            } catch (e: Throwable) {
                Logger.error(e, strings[4])
                return
            }
            val current = provider.cache.get()
            // With current [a, b] and fresh [c], FILE_CHANGED stores [a, b, c] and any other mode
            // stores [c]. In any other mode, a fresh list equal to current is neither stored nor
            // flushed.
            if (mode == ProfileKey.FILE_CHANGED || current != fresh) {
                // A changed file adds to the cached list; any other mode replaces it.
                val next = if (mode == ProfileKey.FILE_CHANGED) current + fresh else fresh
                // The cache is set before the flush, so the flush runs with the new list already
                // in place.
                provider.cache.set(next)
                // runBlocking blocks this thread until flush returns, and the lock stays held the
                // whole time.
                runBlocking {
                    provider.channel.flush(mode)
                }
                if (DebugFlags.stringTable != null) Logger.info(strings[0])
            } else {
                Logger.info(strings[0])
            }
        } finally {
            mtx.unlock()
        }
    }

    private companion object {
        private val strings: Array<String> = buildStrings()

        // Two encoded blocks of length-prefixed chunks, each decoded with its own key.
        private fun buildStrings(): Array<String> {
            val out = Array(5) { "" }
            var outIndex = 0
            var block = ""
            var length = block.length
            var chunkLength = 31
            var key = 92
            var secondBlock = false
            // i starts at -1 because each pass first steps past a length character. Every chunk
            // after a block's first takes its length from that character's code.
            var i = -1
            while (true) {
                i++
                out[outIndex++] = decode(key, prepareKey(block.substring(i, i + chunkLength)))
                i += chunkLength
                if (i < length) {
                    chunkLength = block[i].code
                } else if (!secondBlock) {
                    secondBlock = true
                    block = ""
                    length = block.length
                    chunkLength = 18
                    key = 91
                    i = -1
                } else {
                    break
                }
            }
            return out
        }

        private fun prepareKey(s: String): CharArray {
            val a = s.toCharArray()
            if (a.size < 2) {
                a[0] = (a[0].code xor 0x24).toChar()
            }
            return a
        }

        private fun decode(mask: Int, c: CharArray): String {
            for (i in c.indices) {
                // The seven values repeat, so position 7 uses the same value as position 0. Each
                // value is XORed with the block key.
                val m = when (i % 7) {
                    0 -> 0x30
                    1 -> 0x32
                    2 -> 0x5F
                    3 -> 0x09
                    4 -> 0x51
                    5 -> 0x38
                    else -> 0x24
                }
                c[i] = (c[i].code xor (mask xor m)).toChar()
            }
            return String(c).intern()
        }
    }
}

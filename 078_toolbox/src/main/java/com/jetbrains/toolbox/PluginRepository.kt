/*
 * Keeps the current feed items and pending entries for a NetworkService and notifies observers
 * through a Signal when the items change. There are two ways in: loadFromResource parses a bundled
 * resource with Parser, and refresh passes this object to ListSyncLambda while holding a lock. An
 * UpdateLoader is built at construction from three table strings, with feedId placed inside the
 * middle one. Readers use getItems, getPending and observeState. All strings come from a companion
 * table decoded once by buildStrings.
 */
package com.jetbrains.toolbox

import b.a.Cu
import java.util.concurrent.locks.ReentrantLock
import kotlin.b.sU
import kotlin.concurrent.withLock
import kotlin.jvm.internal.At
import org.tinylog.a.W7

class PluginRepository (
    private val environment: CertificateVerifier,
    feedId: String,
    private val updateContext: ProgressFactory,
    directory: UpdateContext
) :
    NetworkService{
    private val state = Signal<Unit>()
    /**
     * The middle string is feedId wrapped between table entries 2 and 6. The loader is created
     * once for each repository.
     */
    private val downloader =
        UpdateLoader(environment, sU.b(
            strings[8],
            strings[2] + feedId + strings[6],
            strings[1]
        ), directory, updateContext)
    /**
     * Both lists are var fields and are swapped as whole references rather than edited in place;
     * getItems and getPending pass the current reference through sU.h.
     */
    private var items = sU.a<Item>()
    private var pending = sU.a<AppInfoLite>()
    /**
     * Held across the Cu.a call in refresh, so a second refresh waits until the first one releases
     * it.
     */
    private val lock = ReentrantLock()

    override fun getItems(): List<Item> {
        return sU.h(items)
    }

    override fun getPending(): List<AppInfoLite> {
        return sU.h(pending)
    }

    fun loadFromResource() {
        W7.i.a(strings[5])
        val res = strings[3]
        // The whole resource is read into memory, and its name is passed to Parser.load as the
        // source name.
        val data = this.javaClass.getResourceAsStream(res).readAllBytes()
        val feed: ExtensionFeed
        try {
            feed = Parser(environment).load(res, data)
        } catch (ex: Throwable) {
            W7.i.d(ex, strings[9])
            return
        }
        items = feed.feedItems
        // Observers are signalled only after items has been replaced, so they see the new list.
        this.state.apply()
    }

    override fun refresh(force: Boolean): Boolean {
        // at.a starts false and is handed to ListSyncLambda. Its value after the locked call
        // decides both the signal and the return value.
        val at = At()
        at.a = false
        lock.withLock{
            Cu.a(null, ListSyncLambda(null, this, force, at), 1, null)
        }

        // The signal fires outside the lock, and only when at.a came back true.
        if (at.a) state.apply()
        return at.a
    }

    override fun observeState(): ReadableSignal<Unit> =
        state.getFlow()

    companion object {
        private val strings = buildStrings()

        // Decodes the string table from two blobs of length-prefixed encrypted chunks
        private fun buildStrings(): Array<String> {
            val result = Array(12) { "" }
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunk = '\u000f'.code
            var pos = -1
            var key = 97
            var second = false
            while (true) {
                pos++
                result[index++] = decode(key, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = encoded[pos].code
                    continue
                }
                if (second) {
                    break
                }
                second = true
                encoded = ""
                length = encoded.length
                // The second blob starts with a chunk length of 6 and is decoded with key 100.
                chunk = '\u0006'.code
                pos = -1
                key = 100
            }
            return result
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 63
                    1 -> 46
                    2 -> 126
                    3 -> 118
                    4 -> 16
                    5 -> 53
                    else -> 103
                }
                // With key 97, position 0 uses 97 xor 63 = 94, and the masks repeat every seven
                // characters.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

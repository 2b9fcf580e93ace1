/*
 * An installation source holding a list of items and license sources, refreshed under a lock and
 * published through a state queue. refresh runs ListSyncCoroutine inside runBlocking while holding
 * the ReentrantLock and fires ResetTrigger on stateHolder only when the coroutine sets the shared
 * changed flag. reload reads a bundled resource feed, parses it with FeedParser, replaces items
 * and fires the same trigger, returning early and leaving items unchanged when parsing throws.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import org.tinylog.a.W7
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref

class PluginRepository(
    private val environment: SignatureVerifier,
    channel: String,
    private val settings: Settings,
    config: Config
) : InstallationSource {

    /**
     * Listeners read this through getState; each change is signalled by ResetTrigger instead of a
     * value.
     */
    private val stateHolder: Queue<Unit> = Queue<Unit>()

    /**
     * The resolver gets three entries, the middle one built by wrapping the channel between two
     * table strings.
     */
    private val repository: ModuleResolver = ModuleResolver(
        environment, listOf<String>(
            strings[8],
            "${strings[0]}$channel${strings[4]}",
            strings[2]
        ), config, settings
    )

    /**
     * Reassigned as a whole list, never changed in place, so getters copy the current reference.
     */
    private var items: List<ItemId> = emptyList()

    private var sources: List<LicenseDetails> = emptyList()

    /**
     * Held for the whole refresh, so concurrent refresh calls run one at a time.
     */
    private val lock = ReentrantLock()

    override fun getState(): ReadOnlyQueue<Unit> = stateHolder.getFlow()

    override fun getItems(): List<ItemId> = items.toList() // Defensive copy

    override fun getSources(): List<LicenseDetails> = sources.toList() // Defensive copy

    override fun refresh(force: Boolean): Boolean {
        // A BooleanRef lets the coroutine report back whether anything changed.
        val changed = Ref.BooleanRef()
        changed.element = false
        val refresh = this.lock
        refresh.lock()
        try {

            // runBlocking blocks this thread until the sync coroutine finishes, all inside the
            // lock.
            runBlocking<Unit>(block = ListSyncCoroutine(this, force, changed))
        } finally {
            refresh.unlock()
        }

        // The trigger fires after the lock is released, and only on a reported change.
        if (changed.element) {
            // Trigger state change
            ResetTrigger.trigger(stateHolder)
        }
        return changed.element
    }

    fun reload() {
        W7.i.a(strings[10])

        val filePath = strings[9]
        // The feed path is a table entry and is read from this class's resources.
        val feed = javaClass.getResourceAsStream(filePath).readAllBytes()

        // Parse the bundled feed
        val manifest: FeedManifest = try {
            FeedParser(environment).parseFeed(filePath, feed)
        } catch (e: Throwable) {
            // On a parse failure the error is logged and the method returns before items or state
            // change.
            W7.i.d(e, strings[7])
            return
        }

        // Update items
        items = manifest.getFeedItems()

        // Trigger state change
        ResetTrigger.trigger(stateHolder)
    }

    companion object {

        private val strings: Array<String> = buildStrings()

        // Packed data holds two blocks of length-prefixed chunks, each block with its own XOR key
        private fun buildStrings(): Array<String> {
            // Twelve slots filled from two blocks; the table indexes used above must stay below
            // 12.
            val interned = arrayOfNulls<String>(12)
            var interned_idx = 0

            var xorChars = ""
            var len = xorChars.length
            // The first block starts with an 80-character chunk and key 66, the second with 38 and
            // key 16.
            var xor_len = 80
            var xor_key_idx = 66
            var secondPart = false

            var i = -1
            do {
                i++
                val eq = xorChars.substring(i, i + xor_len)
                val cs = eq.toCharArray()
                if (cs.size < 2) {
                    cs[0] = (cs[0].code xor 0x26).toChar()
                }

                interned[interned_idx++] = decodeString(xor_key_idx, cs)
                i += xor_len
                if (i < len) {
                    // The character after each chunk holds the next chunk's length.
                    xor_len = xorChars[i].code
                    continue
                }
                if (secondPart) break
                secondPart = true
                xorChars = ""
                len = xorChars.length
                xor_len = 38
                xor_key_idx = 16
                i = -1
            } while (true)

            return interned as Array<String>
        }

        private fun decodeString(xor_key_idx: Int, cs: CharArray): String {
            var i1 = 0


            do {
                if (cs.size <= i1) {
                    break
                }

                // Position keys cycle every seven characters and are XORed with the block key per
                // character.
                val key_key_idx = when (i1 % 7) {
                    0 -> 53
                    1 -> 118
                    2 -> 114
                    3 -> 25
                    4 -> 32
                    5 -> 15
                    else -> 38
                }

                var key_first_xor = xor_key_idx.xor(key_key_idx)
                var forth = cs[i1]
                val char4 = forth.code.xor(key_first_xor)

                cs[i1] = char4.toChar()
                i1++
            } while (true)


            return String(cs).intern()
        }
    }
}

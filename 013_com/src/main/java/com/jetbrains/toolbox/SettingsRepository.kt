/*
 * Holds product feed entries and keeps them current: reload parses a bundled resource through
 * ArchiveReader and replaces the local entries, while apply runs FeedListUpdater under a lock and
 * reports whether anything changed. Both paths signal updateTrigger only after a successful
 * change, and subscribers see it through updates. The three source strings given to ItemLoader,
 * one built around installationPath, come from the decoded string table.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.tinylog.Za.ZVk

class SettingsRepository(
    private val context: CertChainVerifier,
    installationPath: String,
    private val options: Environment,
    settings: SettingsStore2
) : ItemSource2 {

    /**
     * Fired after a successful reload, and after apply only when the updater reported a change.
     */
    private val updateTrigger = EventBus<Unit>()
    private val sourceProvider = ItemLoader(
        context,
        listOf(
            strings[1],
            strings[7] + installationPath + strings[10],
            strings[2]
        ),
        settings,
        options
    )
    /**
     * Replaced as a whole rather than mutated; the getters copy with toList so callers get a
     * snapshot.
     */
    private var entries: List<ProductInfo2> = emptyList()
    private var secondaryEntries: List<ConfigWrapper> = emptyList()
    /**
     * Serialises apply calls; reload does not take this lock.
     */
    private val lock = ReentrantLock()

    override val localSources: List<ProductInfo2>
        get() = entries.toList()

    override val remoteSources: List<ConfigWrapper>
        get() = secondaryEntries.toList()

    override val updates: ObservableSource<Unit>
        get() = updateTrigger.flow

    fun reload() {
        ZVk.Za(strings[6])
        val resourcePath = strings[5]
        val fallbackResource: ByteArray = javaClass.getResourceAsStream(resourcePath)
            .readAllBytes()

        // On any parse failure the error is logged and reload returns early, so entries keep their
        // previous value and no update is sent.
        val parsedFeed = try {
            ArchiveReader(context).parse(resourcePath, fallbackResource)
        } catch (failure: Throwable) {
            ZVk.Zc(failure, strings[8])
            return
        }

        entries = parsedFeed.feedItems
        ActionRunner.runAction(updateTrigger)
    }

    override fun apply(force: Boolean): Boolean {
        // A shared holder, so FeedListUpdater can report a change back out of the blocking call.
        val changed = Ref.BooleanRef().apply { element = false }

        lock.lock()

        try {
            // runBlocking holds the calling thread until FeedListUpdater finishes, and the lock is
            // held throughout, so a second apply waits.
            runBlocking(block = FeedListUpdater(this, force, changed))
        } finally {
            lock.unlock()
        }

        // The update is sent after the lock is released.
        if (changed.element) {
            ActionRunner.runAction(updateTrigger)
        }

        return changed.element
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the string table from its two packed segments.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Twelve slots, filled in chunk order across both segments.
            val decoded = arrayOfNulls<String>(12)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 10
            var key = 117
            var secondPart = false
            var offset = -1
            while (true) {
                offset++
                decoded[count++] = unscramble(key, mask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                packed = ""
                length = packed.length
                // The second segment starts with its own chunk length and key.
                chunkLength = 24
                key = 39
                offset = -1
            }
            return decoded as Array<String>
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Single-character chunks get an extra XOR before unscramble.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x14).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 92
                    1 -> 33
                    2 -> 3
                    3 -> 3
                    4 -> 57
                    5 -> 76
                    else -> 20
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}

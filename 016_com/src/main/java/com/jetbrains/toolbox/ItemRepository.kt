/*
 * Holds the current product descriptors and feeds. It fills them either from a bundled resource
 * parsed by PayloadDecoder or from FeedLoader through refresh. Both paths replace the lists as a
 * whole and then publish a Unit event on updateChannel, whose subscribable view is what getUpdates
 * returns. refresh serializes loads with a ReentrantLock and blocks its caller with runBlocking.
 * The getters hand out toList copies, so callers hold snapshots that later reassignments do not
 * touch.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking
import org.tinylog.a.W8

class ItemRepository(private val environment: CertificateVerifier, channelName: String, private val config: ProgressTracker, settingsManager: SettingsManager) :
    ConfigSource {
    override fun getItems(): List<ProductDescriptor> {
        return items.toList()
    }

    override fun getFeeds(): List<AppSettingsKeys> {
        return feeds.toList()
    }

    override fun getUpdates(): EntryIndex<Unit> {
        return updateChannel.getSubscribable()
    }

    private val updateChannel = EventBus<Unit>()

    /**
     * FeedLoader receives three table strings, and channelName is spliced between two entries to
     * form the middle one.
     */
    private val httpClient: FeedLoader = FeedLoader(
        environment,
        listOf(
            strings[7],
            strings[8] + channelName + strings[11],
            strings[9]
        ),
        settingsManager,
        config
    )
    /**
     * Both lists are reassigned whole on each successful load and are never edited in place.
     */
    private var items: List<ProductDescriptor> = emptyList()
    private var feeds: List<AppSettingsKeys> = emptyList()

    private val lock = ReentrantLock()

    /**
     * Loads items from a resource on the classpath. If parsing throws, the failure is logged and
     * the method returns, leaving items unchanged and publishing no event. On success only items
     * changes; feeds keep their previous value.
     */
    fun loadFromResource() {
        W8.i.a(strings[3])
        val resourceName = strings[2]
        val content: ByteArray = this::class.java.getResourceAsStream(resourceName).readAllBytes()
        val manifestCollection: FeedManifest
        try {
            manifestCollection = PayloadDecoder(environment).parse(resourceName, content)
        } catch (ex: Throwable) {
            W8.i.d(ex, strings[5])
            return
        }
        items = manifestCollection.getFeedItems()
        updateChannel.publishUnit()
    }

    override fun refresh(force: Boolean): Boolean {

        var changed = false
        // The lock stops two refresh calls from interleaving their loads and assignments.
        // runBlocking lets the suspending load run inside this non-suspending method.
        lock.withLock {
            runBlocking {
                // The current lists are passed to the loader. A null result leaves both lists
                // unchanged and changed false, so no event is published.
                val manifest = httpClient.load(force, items, feeds)
                if (manifest != null) {
                    items = manifest.getFeedItems()
                    feeds = manifest.getFeeds()
                    changed = true
                }
            }

        }

        // The event is published after the lock has been released.
        if (changed) {
            updateChannel.publishUnit()
        }

        return changed
    }

    companion object {
        private val strings: Array<String>
        init {
            // Decodes the string table chunk by chunk from two packed segments
            val tmp = Array(12) { "" }
            var index = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '\u000f'.code
            var key = 73
            var offset = -1
            var lastSegment = false
            while (true) {
                offset++
                tmp[index++] = decode(key, toKeyChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < dataLength) {
                    // The character just after a chunk gives the next chunk's length as its code
                    // value.
                    chunkLength = data[offset].code
                    continue
                }
                if (lastSegment) break
                data = ""
                dataLength = data.length
                chunkLength = '\n'.code
                key = 84
                offset = -1
                lastSegment = true
            }
            strings = tmp
        }

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        /**
         * Uses the same XOR scheme as the other string tables, but with its own seven salts and
         * segment keys.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 99
                    1 -> 122
                    2 -> 93
                    3 -> 73
                    4 -> 63
                    5 -> 71
                    else -> 29
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }

    }
}

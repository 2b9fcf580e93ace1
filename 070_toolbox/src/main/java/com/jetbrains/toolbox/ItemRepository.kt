/*
 * Keeps the plugin and patch lists that this ActionHandler exposes, filling them from bundled
 * resources (loadItems) or from a network refresh through FeedLoader (refreshItems). Both paths
 * replace the private lists as a whole rather than mutating them, then signal updateEmitter so
 * that collectors of updateFlow can re-read items and extraItems. loadItems signals only when
 * every resource loads, and refreshItems signals only when a list actually changed. Log messages,
 * resource names and request entries all come from the companion's string table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PatchInfo
import com.jetbrains.toolbox.model.PluginDescriptor
import org.tinylog.kotlin.Logger

class ItemRepository(
    private val context: CertificateVerifier,
    private val session: FeedRequirements,
    private val baseUrl: String,
    jba: AuthTokenRepository,
    progressManager: TaskManager,
    private val settings: SettingsManager
) : ActionHandler {
    /**
     * Each read returns a new copy, so a caller's list keeps its contents even after a later load
     * or refresh swaps in a new list.
     */
    override val items: List<PluginDescriptor>
        get() = this.currentItems.toList()
    override val extraItems: List<PatchInfo>
        get() = this.currentExtraItems.toList()
    override val updateFlow: ReadOnlyFlow<Unit>
        get() = this.updateEmitter.registry
    /**
     * Signals carry only Unit, so listeners learn that something changed and must read items or
     * extraItems themselves.
     */
    private val updateEmitter = EventEmitter<Unit>()
    private var currentItems = emptyList<PluginDescriptor>()
    private var currentExtraItems = emptyList<PatchInfo>()
    /**
     * Built once and reused by every refreshItems call; jba and progressManager are used only
     * here.
     */
    private val fetcher =
        FeedLoader(this.context, this.session, jba, this.settings, progressManager)

    suspend fun loadItems() {
        Logger.a(ItemRepository.strings[22])
        // Resources are read in this order, with the middle one only when PlatformInfo.lazyFlag is
        // set; listOfNotNull drops the null, leaving two or three names.
        val sourceNames = listOfNotNull(
            ItemRepository.strings[23],
            if (PlatformInfo.lazyFlag) ItemRepository.strings[12] else null,
            ItemRepository.strings[5]
        )
        try {
            val bundledItems = ArrayList<PluginDescriptor>()
            val sourceIterator: Iterator<Any?> = sourceNames.iterator()
            while (sourceIterator.hasNext()) {
                val sourceName = sourceIterator.next() as String
                val resource = this.javaClass.getResourceAsStream(sourceName)
                // A missing resource yields null, and the !! then throws into the catch below, so
                // one absent file aborts the whole load.
                val bytes = resource!!.readAllBytes()
                // A fresh CatalogClient handles each resource, and its plugins are appended in
                // source order.
                val catalogClient = CatalogClient(this.context, this.session)
                val entry = catalogClient.upload(sourceName, bytes)
                bundledItems.addAll(entry.plugins())
            }
            // Assigned only after every source succeeded, so a failure part-way leaves the
            // previous list in place.
            this.currentItems = bundledItems.toList()
        } catch (e: Throwable) {
            Logger.error(e, ItemRepository.strings[9])
            // Returning here also skips the signal, so listeners are not told about a failed load.
            return
        }
        SignalAwaiter.signal(this.updateEmitter)
    }

    override suspend fun refreshItems(visibleProgress: Boolean): Boolean {
        Logger.a(ItemRepository.strings[0])
        var catalogUpdated = false
        val requests = this.buildRequests()
        val fetchResult = this.fetcher.refresh(requests, visibleProgress)
        val plugins = fetchResult.packages
        val patches = fetchResult.channels
        // Two empty lists count as a failed fetch; failWithAll cannot return normally, because
        // this branch produces no Boolean.
        if (plugins.isEmpty() && patches.isEmpty()) {
            Logger.b(ItemRepository.strings[14])
            Failures.failWithAll(ItemRepository.strings[8])
        } else {
            val prefix = ItemRepository.strings[7]
            Logger.b(prefix + plugins.size + ItemRepository.strings[21] + patches.size + ItemRepository.strings[6])
            // Lists are compared by equality; for example, unchanged plugins with a different
            // patch list replace only currentExtraItems and still return true.
            if (plugins != this.currentItems) {
                this.currentItems = plugins
                catalogUpdated = true
            }
            if (patches != this.currentExtraItems) {
                this.currentExtraItems = patches
                catalogUpdated = true
            }
            // Listeners get at most one signal per refresh, even when both lists changed.
            if (catalogUpdated) {
                SignalAwaiter.signal(this.updateEmitter)
            }

            return catalogUpdated
        }
    }

    private fun buildRequests(): List<NamedEntry2> {
        // Yields three or four entries: the first wraps baseUrl between two table strings, and the
        // third exists only when PlatformInfo.lazyFlag is set.
        return listOfNotNull(
            NamedEntry2(ItemRepository.strings[18] + this.baseUrl + ItemRepository.strings[2]),
            NamedEntry2(ItemRepository.strings[11]),
            if (PlatformInfo.lazyFlag) NamedEntry2(ItemRepository.strings[10]) else null,
            NamedEntry2(ItemRepository.strings[17])
        )
    }

    private companion object {
        /**
         * Built once, the first time the companion is touched, and shared by every instance.
         */
        val strings: Array<String> = decodeStrings()

        // Builds the string table from its two encoded segments.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Each loop pass fills the next of 24 slots, and the final cast relies on every slot
            // having been written.
            val decoded = arrayOfNulls<String>(24)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunk = '+'.code
            var key = 106
            var position = -1
            var secondSegment = false
            while (true) {
                position++
                decoded[count++] = decode(key, mask(encoded.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    // Each piece is prefixed by a character whose code gives the piece's length;
                    // when the first segment runs out, the loop restarts on the second with its
                    // own key and first length.
                    chunk = encoded[position].code
                    continue
                }
                if (secondSegment) {
                    break
                }
                secondSegment = true
                encoded = ""
                length = encoded.length
                chunk = 'G'.code
                key = 19
                position = -1
            }
            return decoded as Array<String>
        }

        private fun mask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // A single-character piece gets an extra XOR with a fixed constant before decode
                // runs.
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The shift value repeats every seven characters, and each character is XORed with
                // key xor shift; interning lets equal strings share one instance.
                val shift = when (index % 7) {
                    0 -> 64
                    1 -> 35
                    2 -> 77
                    3 -> 6
                    4 -> 2
                    5 -> 69
                    else -> 92
                }
                chars[index] = (chars[index].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }
}

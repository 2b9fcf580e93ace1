/*
 * Holds the plugin and product catalog lists behind the Config interface and keeps them current
 * from two sources. loadCatalog decodes a catalog bundled as a class resource and fills only the
 * plugin list. refresh asks a ResolverClient, which init builds from three channel URLs, and
 * replaces both lists when either one differs. After either path changes the lists, the shared
 * stateHolder is passed to invokeWithUnit, and getState hands out that holder's view. Readers get
 * copies of the lists, and refresh runs one call at a time under a ReentrantLock.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.tinylog.a.W7

class CatalogRepository(
    environment: ChainVerifier,
    platformVersion: String,
    settings: RequestOptions,
    itemContext: ItemContext,
) : Config {

    /**
     * This list is only ever reassigned, never modified, and getPlugins returns a copy, so callers
     * never see a later swap.
     */
    private var plugins = emptyList<EncodedContent> ()
    private var products = emptyList<Patch> ()

    private val environment: ChainVerifier
    private val settings: RequestOptions
    private val resolver: ResolverClient

    private val stateHolder = ChangeNotifier<Unit>()
    /**
     * Held for the whole fetch in refresh, so two refreshes cannot interleave their
     * compare-and-replace of the lists.
     */
    private val lock = ReentrantLock()

    companion object {
        private val strings: Array<String> = initStrings()

        // Builds the string table from its encoded chunks; the second source uses a different key.
        private fun initStrings(): Array<String> {
            // Twelve slots; this class reads indices 2, 5, 6, 8, 9, 10 and 11.
            val table = arrayOfNulls<String>(12)
            var index = 0
            var source = ""
            var length = source.length
            var chunkLength = '\u000f'.code
            var position = -1
            var key = 19
            var secondSource = false
            // The char just before each chunk gives that chunk's length, so the loop jumps from
            // one length char to the next until the source runs out, then switches once to the
            // second source.
            while (true) {
                position++
                table[index++] = decryptString(key, prepareKey(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                if (secondSource) {
                    break
                }
                secondSource = true
                source = ""
                length = source.length
                chunkLength = 'N'.code
                position = -1
                key = 17
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepareKey(source: String): CharArray {
            val chars = source.toCharArray()
            // Only one-character chunks get this extra XOR before the shared decryption step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions, so index 9 uses 9 % 7 = 2, the same mask
                // as index 2.
                val mask = when (index % 7) {
                    0 -> 119
                    1 -> 107
                    2 -> 30
                    3 -> 79
                    4 -> 35
                    5 -> 96
                    else -> 5
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    init {
        this.environment = environment
        this.settings = settings
        // The middle channel URL is the only one that depends on platformVersion, which sits
        // between two table entries.
        this.resolver = ResolverClient(
            environment = environment,
            channelUrls = listOf(
                strings[11],
                strings[2] + platformVersion + strings[6],
                strings[10]
            ),
            itemContext = itemContext,
            settings = this.settings
        )
    }

    override fun getPlugins(): List<EncodedContent>  {
        return this.plugins.toList()
    }

    override fun getProducts(): List<Patch>  {
        return this.products.toList()
    }

    fun loadCatalog() {
        W7.a(strings[8])
        val bundlePath = strings[9]
        // This read is outside the try below, so a failure to open or read the resource goes to
        // the caller instead of being logged.
        val bundleBytes = javaClass.getResourceAsStream(bundlePath).readAllBytes()
        val catalog: FeedResponse =
            try {
                val decoder = ArchiveDecoder(environment)
                decoder.decodeBundle(bundlePath, bundleBytes)
            } catch (e: Throwable) {
                W7.d(e, strings[5])
                return
            }

        // products keeps its old value here; only refresh sets it.
        this.plugins = catalog.feedItems

        invokeWithUnit(this.stateHolder)
    }

    override fun refresh(callback: Boolean): Boolean {
        // A Ref carries the flag out of the runBlocking lambda so it can be read after the lambda
        // finishes.
        val updated = Ref.BooleanRef()
        updated.element = false
        lock.lock()

        try {
            runBlocking {
                // A null fetch result returns from the lambda only, so the lists stay as they are
                // and the method returns false.
                val catalog = resolver.fetch(callback) ?: return@runBlocking
                // List equality compares elements, so a fetch with equal contents reports no
                // update, while the same plugins with one extra patch still counts as a change.
                if (catalog.feedItems != plugins || catalog.patches != products) {
                    plugins = catalog.feedItems
                    products = catalog.patches
                    updated.element = true
                }
            }
        } finally {
            lock.unlock()
        }

        // Notification happens after unlock, so listeners run without holding the lock.
        if (updated.element) {
            invokeWithUnit(stateHolder)
        }

        return updated.element
    }

    override fun getState(): Flow<Unit> {
        return stateHolder.view 
    }
}

/*
 * Keeps the current plugin and source lists for a ProviderSource and signals observers when they
 * change. The ItemCollector built in init fetches both lists. refresh runs that fetch under a
 * lock, swaps the lists in only when the result differs, and publishes on pendingUpdates after the
 * lock is released. loadBundledCatalog instead parses a bundled resource with PatchBundleParser
 * and replaces only the plugin list. Readers get copies through pluginList and sourceList and
 * subscribe through updates.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W9

class PluginCatalog(
    private val environment: CertificateVerifier,
    mode: String,
    private val settings: TaskTracker,
    observable: SettingsManager
) : ProviderSource {
    private val pendingUpdates = ListenerRegistry<Unit>()
    private val resourceLoader: ItemCollector
    /**
     * Both lists are replaced as whole values and never changed in place, so a copy already handed
     * out is not affected by later swaps.
     */
    private var plugins: List<ReleaseInfo2>
    private var sources: List<DownloadArtifact>
    /**
     * Serializes refresh calls so two fetches cannot interleave their comparisons and assignments.
     */
    private val lock = ReentrantLock()

    init {
        // Three entries are passed; the middle one places mode between two table strings.
        resourceLoader = ItemCollector(
            environment,
            listOf(
                STRINGS[10],
                STRINGS[2] + mode + STRINGS[9],
                STRINGS[1]
            ),
            observable,
            settings
        )
        plugins = emptyList()
        sources = emptyList()
    }

    override fun pluginList(): List<ReleaseInfo2> {
        return plugins.toList()
    }

    override fun sourceList(): List<DownloadArtifact> {
        return sources.toList()
    }

    fun loadBundledCatalog() {
        W9.i.a(STRINGS[3])

        val PATH = STRINGS[6]
        val catalogBytes = javaClass.getResourceAsStream(PATH).readAllBytes()

        // Any Throwable from parsing ends the method, leaving both lists as they were and
        // publishing nothing.
        val catalog = try {
            PatchBundleParser(environment).parse(
                PATH,
                catalogBytes
            )
        } catch (e: Throwable) {
            W9.i.d(e, STRINGS[0])
            return
        }

        // Only plugins is replaced here; sources keeps its previous value.
        plugins = catalog.feedItems
        Cleaner.publish(pendingUpdates)
    }

    override fun refresh(
        fetchIfNeeded: Boolean
    ): Boolean {
        var updatesAvailable = false
        lock.withLock {
            // runBlocking makes the suspending fetch synchronous, holding the calling thread and
            // the lock until it returns.
            runBlocking {
                val (newPlugins, newSources) = resourceLoader.fetch(fetchIfNeeded)
                // List equality is structural, so a fetch that returns equal content yields false
                // and sends no event.
                if (newPlugins != plugins || newSources != sources) {
                    plugins = newPlugins
                    sources = newSources
                    updatesAvailable = true
                }
            }
        }
        // Publishing happens only after the lock has been released.
        if (updatesAvailable) {
            Cleaner.publish(pendingUpdates)
        }
        return updatesAvailable
    }

    override fun updates(): Observable<Unit> {
        return pendingUpdates.view
    }

    companion object {
        private val STRINGS: Array<String> = buildStrings()

        // Decodes the string table from two blocks of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            // Twelve slots are filled. The first block starts with a 29-character chunk under key
            // 102, and each later chunk's length is read from the character just before it. When
            // the first block's data ends, the second block starts with an 85-character chunk
            // under key 59. The cast below assumes every slot was filled.
            val strings = arrayOfNulls<String>(12)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 29
            var pos = -1
            outer@ while (true) {
                var key = 102
                pos++
                var part = data.substring(pos, pos + chunk)
                var secondBlock = false
                while (true) {
                    strings[count++] = decodeString(key, prepareChars(part))
                    pos += chunk
                    if (pos < length) {
                        chunk = data[pos].code
                        if (!secondBlock) {
                            continue@outer
                        }
                    } else if (secondBlock) {
                        break@outer
                    } else {
                        data = ""
                        length = data.length
                        chunk = 85
                        pos = -1
                    }
                    key = 59
                    pos++
                    part = data.substring(pos, pos + chunk)
                    secondBlock = true
                }
            }
            return strings as Array<String>
        }

        private fun prepareChars(target: String) = target.toCharArray().apply { if (size < 2) this[0] = this[0].code.xor(0x7e).toChar() }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                chars[index] = (chars[index].code.xor(key.xor(when (index % 7) {
                    0 -> 88
                    1 -> 55
                    2 -> 38
                    3 -> 3
                    4 -> 49
                    5 -> 35
                    else -> 126
                }))).toChar()
            }
            return String(chars).intern()
        }
    }
}

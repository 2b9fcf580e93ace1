/*
 * Rebuilds application state on demand. reload reads config entries, downloaded and installed
 * items and the project list, filters most of them, passes them to StateBuilder, stores the result
 * in the StateHolder and then emits the reload reason on a signal. getState reads the holder
 * without rebuilding, and getEvents exposes that signal as a stream. A subscriber is told of a
 * reload only after the new state is stored, so calling getState on notice returns that build or a
 * newer one.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

/**
 * Coordinates state reloads from storage and downloads.
 */
class StateRepository(
    /** Mutable holder of the current state snapshot. */
    private val holder: StateHolder,
    /** Repository for registered applications. */
    private val applications: ItemManager2,
    /** Application configuration source. */
    private val config: Config,
    /** Builder used to assemble the current state. */
    private val builder: StateBuilder,
    /** Filters applied to the loaded entries. */
    private val filter: RecordFilter,
    /** Source of the project list. */
    private val models: ApplicationState,
    /** Additional loaders contributing custom state data. */
    private val loaders: List<ComponentFactory>
) : StateSource {

    override fun reload(reason: DownloadPhase): EntryCollection {
        W7.i.b("${strings[4]}${reason}")

        // The raw download list is used twice: filtered as extra rules, and unfiltered as the
        // previous descriptors that items are matched against.
        val downloadedRaw = applications.getDownloadedItems()
        val entries = config.getEntries()
        val externalEntries = config.getExternalEntries(); val installedEntries =
            applications.getInstalledItems(); val filterFlags = filter.filterEntries(
            entries
        ); val filteredDownloads = filter.filterRules(externalEntries); val selectionRules = filter.filterCandidates(
            installedEntries
        ); val downloadedEntries = filter.filterCandidates(downloadedRaw)

        val catalogEntries = models.getItems()
        // Rebuild the state from the filtered inputs.
        val composed = builder.build(
            filterFlags,
            filteredDownloads,
            selectionRules,
            downloadedEntries,
            downloadedRaw,
            catalogEntries,
            loaders
        )

        // The state is stored before the reason is dispatched, so listeners that react by reading
        // getState see the new collection.
        holder.setState(composed)
        cache.dispatch(reason)
        return composed
    }

    override fun getState(): EntryCollection {
        return holder.getState()
    }

    fun getEvents(): EventStream<DownloadPhase> {
        return cache.getFlow()
    }

    /**
     * Signal carrying the phase of each completed reload; it is set up during construction, before
     * any reload can run.
     */
    private val cache: Signal<DownloadPhase> = Signal()

    private companion object {
        // Decoded string table, filled when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(9)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 0x0f
            var pos = -1
            var seed = 120
            var second = false
            while (true) {
                pos++
                result[count++] = decode(seed, mask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (second) {
                    break
                }
                data = ""
                length = data.length
                chunk = 0x06
                pos = -1
                seed = 59
                second = true
            }
            return result as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            return chars
        }

        // Each character is XORed with the given seed XORed with a step chosen by index mod 7,
        // then interned.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val step = when (index % 7) {
                    0 -> 82
                    1 -> 19
                    2 -> 122
                    3 -> 80
                    4 -> 98
                    5 -> 99
                    else -> 117
                }
                chars[index] = (chars[index].code xor (seed xor step)).toChar()
            }
            return String(chars).intern()
        }
    }
}

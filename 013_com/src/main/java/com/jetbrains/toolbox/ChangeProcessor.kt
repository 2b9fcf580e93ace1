/*
 * Builds an EntryCatalog from installed tools, products, project states and state providers in one
 * fixed pass. buildPlan first adds a FileEntry for each installed tool that no entry yet accepts.
 * It then loads each entry's stored state, gathers provider values, merges products into
 * ProductInfo entries and links them to installations. Later steps attach registries and matching
 * tools and wrap projects in serializers, and the last steps drop whatever finishes, closes or
 * completes. The lock and initialized flag make the first-load step run once per processor across
 * calls.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.time.Instant
import java.util.LinkedHashSet
import org.tinylog.Za.ZVk

/**
 * idProvider seeds new entries' settings, cache supplies and updates stored state, and
 * statusProvider resolves channels during loadAll.
 */
class ChangeProcessor(
    private val idProvider: SettingsStore2,
    private val cache: AbstractStateStore,
    private val statusProvider: ChannelResolver,
    private val context: LicenseSyncManager,
) {
    /**
     * Guards the check-and-set of initialized so concurrent buildPlan calls cannot both run the
     * first load.
     */
    private val lock = java.util.concurrent.locks.ReentrantLock()
    /**
     * Once true it stays true, so item.load and the cache update happen only for the first entry
     * loaded by this processor.
     */
    private var initialized = false

    fun buildPlan(
        products: List<ProductInfo2>,
        configs: List<ConfigWrapper>,
        installed: List<InstalledTool>,
        installed2: List<InstalledTool>,
        installed3: List<InstalledTool>,
        projects: List<ProjectState>,
        stateProviders: List<StateProvider>,
    ): EntryCatalog {
        val files = mutableListOf<FileEntry>()

        val entries = mutableListOf<ProductInfo>()

        val serializers = mutableListOf<ToolSerializer>()

        // Both lists are added before loading so loadAll sees every entry, and entries appended
        // from the first list are also checked when the second is added.
        addMissingEntries(installed, files, idProvider)

        addMissingEntries(installed2, files, idProvider)

        loadAll(files)

        // Must follow loadAll, since values are gathered only for entries whose isLoaded is false
        // at this point.
        resolveValues(stateProviders, files)

        // Products are matched against the entries built above, and the resulting ProductInfo
        // entries link back to their installations.
        filterAndMerge(products, files, entries)

        bindContexts(installed, configs, files, entries)

        fillFromSources(installed3, files)

        wrapEntries(projects, serializers)

        // The three removal passes run last so every earlier step still sees the full lists.
        removeFinished(files)

        removeClosed(entries)

        removeDone(serializers)

        return EntryCatalog(files, entries, serializers)
    }

    private fun wrapEntries(
        projects: List<ProjectState>,
        serializers: MutableList<ToolSerializer>,
    ) {
        for (project in projects) {
            // One serializer per project, in input order, with no merging of duplicates.
            serializers.add(ToolSerializer(project))
        }

    }

    private fun fillFromSources(
        installed: List<InstalledTool>,
        files: List<FileEntry>,
    ) {
        for (file in files) {
            val tools = mutableListOf<InstalledTool>()

            val matches = ConfigStore.uniqueMatches(installed, file)

            matches.let { tools.addAll(it) }

            // An entry with no matches falls back to its own installed tool, so this path never
            // passes setTools an empty list.
            if (tools.isEmpty()) {
                tools.add(file.getInstalledTool())
            }

            file.setTools(tools)
        }

    }

    private fun filterAndMerge(
        products: List<ProductInfo2>,
        installed: List<FileEntry>,
        entries: MutableList<ProductInfo>,
    ) {
        // Sorting first decides which copy of a duplicate key is kept: the first in VERSION_ORDER
        // wins.
        val sorted = products.sortedWith(ProductInfo2.VERSION_ORDER)

        val seen = LinkedHashSet<Any>()

        for (product in sorted) {
            val date = product.getDate()

            // Products whose date already lies in the past are skipped
            if (date != null && date.isBefore(Instant.now())) {
                continue
            }

            // Name, version and build form the duplicate key, so two products named X with version
            // 2 and build 100 give one entry, and the second is skipped.
            val key = product.getName() to (product.getVersion() to product.getBuild())

            if (seen.contains(key)) {
                continue
            }

            seen.add(key)

            var matched = false

            // The non-short-circuit or calls matches on every entry and every ProductInfo even
            // after a hit.
            for (tool in installed) {
                matched = tool.matches(product) or matched
            }

            for (entry in entries) {
                matched = entry.matches(product) or matched
            }

            // Only a product that no existing entry claims becomes a new ProductInfo, which later
            // products are then also matched against.
            if (!matched) {
                val prodInfo = ProductInfo(product)

                entries.add(prodInfo)
            }
        }

        // All entries are closed before installations are attached below.
        for (entry in entries) {
            entry.close()
        }

        for (item in installed) {
            for (entry in entries) {
                if (entry.getName() == item.getInstalled()) {
                    // For a loaded entry, the record is replaced by the product with the same
                    // build number; if none is found the old record stays.
                    if (item.isLoaded()) {
                        val record = entry.findProduct(item.getRecord().getBuildNumber())

                        if (record != null) {
                            item.setRecord(record)
                        }
                    }

                    // Every entry whose name equals the item's installed name gets the
                    // installation, whether the item is loaded or not.
                    entry.addInstallation(item.getInstalledTool().getInstallation())
                }
            }
        }
    }

    private fun bindContexts(
        installed: List<InstalledTool>,
        configs: List<ConfigWrapper>,
        files: List<FileEntry>,
        entries: List<ProductInfo>,
    ) {
        for (item in files) {
            // Each entry gets its own ItemRegistry built from the same installed and configs
            // lists.
            val registry = ItemRegistry(installed, configs)
            item.bind(registry)
        }

    }

    private fun loadAll(
        items: List<FileEntry>,
    ) {
        for (item in items) {
            val channel = item.getChannel()

            // Logs the channel and the current tool count of each entry.
            ZVk.Zd("${STRINGS[5]}${channel}${STRINGS[1]}${item.getTools().size}")

            val state: Zga

            // Unloaded entries take their cached state for the channel and fall back to a fresh
            // config when the cache returns null or throws; loaded entries always start from a
            // fresh config.
            if (!item.isLoaded()) {
                state = try {
                    val data = channel
                    val loaded = cache.loadState(data)
                    if (loaded != null) {
                        loaded
                    } else {
                        ConfigFactory.create()
                    }
                } catch (e: Throwable) {
                    ZVk.Zc(e, "${STRINGS[6]}${channel}${STRINGS[18]}${e.message}${STRINGS[12]}")

                    ConfigFactory.create()
                }
            } else {
                state = ConfigFactory.create()
            }

            // Resolved outside the lock and reused for history and status below.
            val channel2 = statusProvider.resolve(item.getChannel())

            lock.lock()

            try {
                // The initial load runs only once per processor
                if (!initialized) {
                    item.load(state, channel2)

                    // Updating with an identity function leaves the stored state as it is, and a
                    // failure here is logged but still counts as initialized.
                    try {
                        cache.updateState(channel) { it }
                    } catch (e: Throwable) {
                        ZVk.Zb(e, STRINGS[8])
                    }

                    initialized = true
                }
            } finally {
                lock.unlock()
            }

            item.setHistory(channel2)

            item.setState(state)

            item.setStatus(channel2)
        }
    }

    private fun removeFinished(
        items: MutableList<FileEntry>,
    ) {
        for (item in items) {
            item.finish()
        }

        // Every entry is finished first, and then the entries the isFinished predicate selects are
        // dropped in one pass.
        items.removeAll(FileEntry.isFinished())
    }

    private fun removeClosed(
        entries: MutableList<ProductInfo>,
    ) {
        // Entries already closed in filterAndMerge are closed again here before the isClosed
        // filter removes them.
        for (item in entries) {
            item.close()
        }

        entries.removeAll(ProductInfo.isClosed())
    }

    private fun removeDone(
        serializers: MutableList<ToolSerializer>,
    ) {
        // Each serializer is flushed before the isDone predicate decides which ones to remove.
        for (serializer in serializers) {
            serializer.flush()
        }

        val finished = ToolSerializer.isDone()

        serializers.removeAll(finished)
    }

    private fun addMissingEntries(
        tools: List<InstalledTool>,
        files: MutableList<FileEntry>,
        idProvider: SettingsStore2,
    ) {
        // A tool gets a new entry only when no existing entry's matchesTool accepts it.
        for (tool in tools) {
            var discarded = false

            var hasMatch = false

            for (item in files) {
                // Putting discarded on the right of || keeps matchesTool called for every entry.
                discarded = item.matchesTool(tool) || discarded

                val name = item.getInstalled()

                val exists = name == tool.getName()

                // Records whether an unloaded entry already carries this tool's name.
                hasMatch = (exists && !item.isLoaded()) || hasMatch
            }

            if (!discarded) {
                val state = idProvider.getState().start(tool.getName(), tool.getUpdateChannel())

                val file = FileEntry(tool)

                file.setSetting(state)

                // The flag is set only for a loaded tool whose name an unloaded entry already
                // holds.
                file.setFlag(hasMatch && tool.isLoaded())

                files.add(file)
            }
        }
    }

    private fun resolveValues(
        stateProviders: List<StateProvider>,
        entries: List<FileEntry>,
    ) {
        for (entry in entries) {
            // Loaded entries keep the values they already have, and only unloaded ones are
            // rebuilt.
            if (entry.isLoaded()) {
                continue
            }

            val item = entry.getChannel()
            val data = ConfigFactory.create()

            for (provider in stateProviders) {
                // A provider that throws is logged and skipped, and a null state adds nothing, so
                // data holds one value per provider that returned one, keyed by provider name.
                val state = try {
                    val value = provider.loadState(entry.getInstalledTool())

                    value
                } catch (e: Throwable) {
                    ZVk.Zc("${STRINGS[17]}${provider.getName()}${STRINGS[0]}${item}${STRINGS[4]}${e.message}")

                    null
                }

                if (state != null) {
                    data.Za(provider.getName(), state)
                }
            }

            entry.setValues(data)
        }

    }

    private companion object {
        // Encoded message fragments, decoded once when the class loads
        private val STRINGS: Array<String?> = decodeTable()

        /**
         * Reads segments from the first data string with key 9, starting with a segment of 5 chars
         * and taking each later segment's length from the char just after the previous segment; it
         * then repeats with the second string and key 51 and returns after that pass.
         */
        private fun decodeTable(): Array<String?> {
            val table = arrayOfNulls<String>(20)
            var count = 0
            var data = ""
            var length = data.length
            var size = 5
            var key = 9
            var index = -1
            var second = false

            while (true) {
                index++
                table[count++] = decode(key, unmask(data.substring(index, index + size)))
                index += size

                if (index < length) {
                    size = data[index].code
                    continue
                }

                if (second) {
                    return table
                }

                data = ""
                length = data.length
                size = 2
                key = 51
                index = -1
                second = true
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()

            // Only a single-char segment has its one char XORed with 0x7e before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }

            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 and is combined with the key, so each char's XOR
                // value depends on its position modulo 7.
                val mask = when (i % 7) {
                    0 -> 35
                    1 -> 56
                    2 -> 37
                    3 -> 36
                    4 -> 8
                    5 -> 32
                    else -> 126
                }

                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }

            // Interning makes equal decoded fragments share one String instance.
            return String(chars).intern()
        }
    }
}

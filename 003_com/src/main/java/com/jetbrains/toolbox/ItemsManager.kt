/*
 * Keeps the current list of project descriptors and rebuilds it when local installs or profile
 * settings change. notifyChanged gathers every provider's projects and runs them through
 * computeItems, then publishes the result only if it differs from the stored list. Both lists sit
 * in AtomicReferences, so readers always get a whole list. The companion's handlers map is shared
 * with ItemMerger, which caches version lookups in it by executable path.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.a.W7

internal class ItemsManager(
    private val providers: List<ProjectSource>,
    private val settings: SettingsStore,
    private val items: AtomicReference<List<Descriptor>> = AtomicReference(emptyList()),
    private val localEntries: AtomicReference<List<InstalledApp>> = AtomicReference(emptyList())
) {
    companion object {
        /**
         * Filled by ItemMerger through computeIfAbsent, so a path already present is not looked up
         * again.
         */
        private val handlers: MutableMap<String, AppVersion> = mutableMapOf()
        val merger: ItemMerger = ItemMerger()

        // the strings are stored encoded and decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        fun getHandlers(): MutableMap<String, AppVersion> {
            return handlers
        }

        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(13)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 8
            var key = 23
            var position = -1
            var secondPart = false
            while (true) {
                position++
                decoded[count++] = decode(key, unmask(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 15
                key = 54
                position = -1
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 61
                    1 -> 79
                    2 -> 26
                    3 -> 6
                    4 -> 100
                    5 -> 62
                    else -> 96
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Subscribes one ItemForwarder per provider, so constructing the manager is what connects it
     * to provider updates.
     */
    init {
        providers.forEach { provider ->
            provider.observe().subscribe(ItemForwarder(this))
        }
    }

    private val changeEvents = ChangeNotifier<Unit>()

    /**
     * map { it } makes a new list holding the same descriptor objects, so their state is changed
     * in place. A non-empty profile stored for a title replaces that item's state. Items without a
     * profile keep any state set earlier by mergeDuplicates.
     */
    private fun attachDetails(items: List<Descriptor>): List<Descriptor> {
        val clonedItems = items.map { it }
        clonedItems.forEach { item ->
            val config = settings.getState().getProfile(item.getTitle())
            if (!config.isNullOrEmpty()) {
                item.setState(config)
            }
        }
        return clonedItems
    }

    private fun dispatchSnapshot(items: List<Descriptor>, timestamps: Map<String, Instant>) {
        settings.updateState(ExpiredEntryRemover(items, timestamps))
    }

    /**
     * The snapshot is sent after merging but before filtering, so ExpiredEntryRemover sees every
     * merged item. filterUpdated keeps an item only if its lastModified is strictly later than the
     * stored time for its title. An equal time drops the item, while a title with no record
     * compares against Instant.MIN and is kept.
     */
    private fun computeItems(items: List<Descriptor>, childNames: Set<String>, timestamps: Map<String, Instant>): List<Descriptor> {
        val deduplicated = merger.mergeDuplicates(items)
        dispatchSnapshot(deduplicated, timestamps)
        val filtered = merger.filterUpdated(deduplicated, timestamps)
        val selected = merger.markSelected(filtered, childNames)
        val detailed = attachDetails(selected)
        val withLocal = merger.attachLocalEntries(localEntries.get(), detailed)
        merger.applyChanges(withLocal)
        return withLocal
    }

    private fun notifyChanged(cause: ChangeType) {
        val startTime = Instant.now()
        val collected = mutableListOf<Descriptor>()
        providers.forEach { provider ->
            collected.addAll(provider.getProjects())
        }
        val computed = computeItems(
            collected,
            settings.getState().getChildNames(strings[3]),
            settings.getState().getTimestamps()
        )
        // Listeners fire only when list equality finds a difference; the timing log is written
        // either way.
        if (items.get() != computed) {
            items.set(computed)
            changeEvents.invokeWithUnit()
        }
        val elapsed = ChronoUnit.MILLIS.between(startTime, Instant.now())
        W7.b(strings[6] + elapsed + strings[2] + computed.size + strings[12] + cause)
    }

    /**
     * A failure in one provider's refresh is logged and does not stop the remaining providers.
     */
    fun refreshAll() {
        providers.forEach { provider ->
            try {
                provider.refresh()
            } catch (e: Throwable) {
                W7.d(e, provider.toString() + strings[4])
            }
        }
    }

    fun getItems(): List<Descriptor> {
        return items.get() ?: throw NullPointerException()
    }

    /**
     * Returns the first item, in list order, that has any link compatible with version, or null
     * when none do.
     */
    fun findItemFor(version: AppVersion): Descriptor? {
        getItems().forEach { item ->
            item.getLinks().forEach {
                if (it.isCompatibleWith(version)) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * Only apps whose settings carry non-empty metadata are kept. Passing an equal set again
     * triggers no rebuild.
     */
    fun updateLocalEntries(apps: List<InstalledApp>) {
        val filtered = mutableListOf<InstalledApp>()
        apps.forEach {
            if (!it.getSettings().getMetadata().isNullOrEmpty()) {
                filtered.add(it)
            }
        }
        if (localEntries.get() != filtered) {
            localEntries.set(filtered)
            notifyChanged(ChangeType.LOCAL_ENTRIES_CHANGED)
        }
    }

    fun getChangeEvents(): Flow<Unit> {
        return changeEvents.getView()
    }

    /**
     * Only profile changes trigger a rebuild, since attachDetails reads profile state by title.
     */
    fun onSettingsChanged(old: AppSettings, new: AppSettings) {
        if (old.getProfiles() != new.getProfiles()) {
            notifyChanged(ChangeType.PROJECTS_SETTINGS_CHANGED)
        }
    }
}

/*
 * Builds a filtered list of project states from several item holders, stores it in an atomic
 * reference and signals subscribers through an event bus when it changes. Every recomputation goes
 * through updateState, which runs on reason events from any holder, when project settings entries
 * differ, or when the filtered local entries change. The pipeline removes duplicate versions,
 * hands the list and timestamps to the settings store, drops items whose recorded instant has
 * passed, keeps only versions listed under a settings key, applies stored state and marks items
 * with errors. Log text and that key come from a string table built once in the companion object.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.kotlin.Logger

class PluginStateManager constructor(
    private val holders: List<ItemHolder>,
    private val settings: SettingsStore2,
    private val projectStates: AtomicReference<List<ProjectState>> = AtomicReference(emptyList()),
    private val installedTools: AtomicReference<List<InstalledTool>> = AtomicReference(emptyList()),
) {

    init {
        holders.forEach { holder ->
            holder.observeReasons().subscribe { reason: ChangeType -> updateState(reason) }
        }
    }

    // created only after the holders have been subscribed
    private var eventBus: EventBus<Unit> = EventBus()

    private fun collectPlugins(
        source: List<ProjectState>,
        installed: Set<String>,
        time: Map<String, Instant>,
    ): List<ProjectState> {
        // Order matters: the settings store receives the deduplicated list before the time filter,
        // so it also sees items whose instant has already passed.
        val deduplicated: List<ProjectState> = dedupeByName(source)
        notifyChanges(deduplicated, time)
        val onTimeItems = getOnTimeItems(deduplicated, time)
        val matchingInstalled = getMatchingInstalledTools(onTimeItems, installed)
        val upToDateItems = filterUpToDate(matchingInstalled)
        // With an empty base this only copies upToDateItems into a new list.
        val backendAttachmentList = attachMatchingItems(listOf(), upToDateItems)
        // Runs after filtering, so only items that survived every earlier step are marked.
        keepFailingItems(backendAttachmentList)
        return backendAttachmentList
    }

    private fun notifyChanges(
        promo: List<ProjectState>,
        ts: Map<String, Instant>
    ) {
        settings.updateState(
                ExpiredEntryRemover(promo, ts)
        )
    }

    private fun updateState(
        modificationSource: ChangeType
    ) {
        val started = Instant.now()
        // Items from all holders are merged in holder order; dedupeByName keeps the first item for
        // each version.
        val source = holders.flatMap { holder -> holder.itemList }
        val featured = settings.state.getSubkeys(strings.get(6))
        val collectPlugins =
            collectPlugins(source, featured, settings.state.timestamps)
        // Lists are compared by element equality, so subscribers are signalled only when the
        // result actually differs.
        if (projectStates.get() != collectPlugins) {
            projectStates.set(collectPlugins)
            runAction(eventBus)
        }
        // Logs the elapsed milliseconds, the result size and the reason for the recomputation.
        Logger.Zd(strings.get(7) + ChronoUnit.MILLIS.between(started, Instant.now()) + strings.get(3) + collectPlugins.size + strings.get(
            12
        ) + modificationSource)
    }

    fun refreshSources() {
        for (holder in holders) {
            // A failing holder is logged, and the loop still refreshes the remaining holders.
            try {
                holder.forceUpdate()
            } catch (f: Throwable) {
                Logger.Zc(f, holder.toString() + strings.get(0))
            }
        }
    }

    val descriptors: List<ProjectState>
        get() {
            return projectStates.get()!!
        }

    fun findDescriptor(plugin: VcsRepoRef): ProjectState? {
        // Returns the first state with any label for the same repository, or null when none
        // matches.
        return descriptors.firstOrNull { item ->
            item.labels.any { source -> source.isSameRepo(plugin) }
        }
    }

    val stateFlow: ObservableSource<Unit>
        get() = eventBus.flow

    private fun filterUpToDate(plugins: List<ProjectState>): List<ProjectState> {
        // Only the list is copied; setState changes the same ProjectState objects that the holders
        // hold.
        val result = plugins.toMutableList()
        for (plugin in result) {
            val installed = settings.state.getEntry(plugin.version)
            if (!isNullOrMissing(installed)) {
                plugin.setState(installed)
            }
        }
        return result
    }

    fun compareProjects(
        originalSettings: SettingsStore,
        newSettings: SettingsStore
    ) {
        // Recomputes only when the entries differ, so saving unchanged settings triggers no event.
        val f = originalSettings.entries == newSettings.entries
        if (!f) {
            updateState(ChangeType.PROJECTS_SETTINGS_CHANGED)
        }
    }

    fun setLocalEntries(installed: List<InstalledTool>) {
        // Tools whose config is null or missing are dropped before the comparison, so changes to
        // them alone cause no recomputation.
        val keepValid = installed.filter { source -> !isNullOrMissing(source.info.config) }
        if (installedTools.get() != keepValid) {
            installedTools.set(keepValid)
            updateState(ChangeType.LOCAL_ENTRIES_CHANGED)
        }
    }

    companion object {
        private val strings = decodeConstantPool()

        val types: Map<String, VcsRepoRef> = LinkedHashMap()

        private fun dedupeByName(source: List<ProjectState>): List<ProjectState> {
            return source.distinctBy { plugin -> plugin.version }
        }

        // drops items whose recorded instant has already passed
        private fun getOnTimeItems(
            source: List<ProjectState>,
            mappings: Map<String, Instant>
        ): List<ProjectState> {
            val now = Instant.now()
            // Items with no recorded instant are kept; one recorded at 10:00 is dropped at 10:05
            // because isAfter is false.
            return source.filter { plugin -> mappings[plugin.version]?.isAfter(now) ?: true }
        }

        private fun getMatchingInstalledTools(
            afterTime: List<ProjectState>,
            targets: Set<String>
        ): List<ProjectState> {
            return afterTime.filter { plugin -> plugin.version in targets }
        }

        private fun attachMatchingItems(
            base: List<ProjectState>,
            items: List<ProjectState>
        ): List<ProjectState> {
            return base + items
        }

        private fun keepFailingItems(items: List<ProjectState>) {
            items.filter { plugin -> plugin.hasErrors() }
                .forEach { plugin -> plugin.makeNotExpire() }
        }

        // Each packed block holds entries back to back; the char before an entry gives its length.
        private fun decodeConstantPool(): Array<String> {
            // Both blocks together must fill all 13 slots before the cast on the return line.
            val decoded = arrayOfNulls<String>(13)
            var count = 0

            var packed = ""
            var length = 24
            // Starting at -1 lets the increment at the top of each pass step over the length char,
            // reaching 0 on the first pass.
            var offset = -1
            while (true) {
                offset++
                decoded[count++] = decrypt(112, unpackChars(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) break
                length = packed[offset].code
            }

            // The second block uses its own key and starting length but the same layout as the
            // first.
            packed = ""
            length = 11
            offset = -1
            while (true) {
                offset++
                decoded[count++] = decrypt(39, unpackChars(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) break
                length = packed[offset].code
            }

            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun unpackChars(source: String): CharArray {
            val chars = source.toCharArray()
            // Only one-char slices get this extra XOR with 5; longer slices are returned
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (length > index) {
                val c = chars[index]
                // The mask repeats every 7 chars, e.g. index 8 gives 8 % 7 = 1, so that char is
                // XORed with key xor 99.
                chars[index] = (c.code xor (key xor when (index % 7) {
                    0 -> 61
                    1 -> 99
                    2 -> 65
                    3 -> 102
                    4 -> 21
                    5 -> 51
                    else -> 5
                })).toChar()
                index++
            }
            return String(chars).intern()
        }
    }
}

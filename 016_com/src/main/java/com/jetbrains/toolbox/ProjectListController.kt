/*
 * Builds the project list shown to the user by pooling items from every provider, merging items
 * that share a path, dropping stale ones and enriching the rest with settings, local app pages and
 * file-state labels. A refresh runs when a provider publishes an update, when the set of local
 * entries changes, or when the root or theme setting changes. The result lives in an
 * AtomicReference, and subscribers to getUpdates are notified only when a refresh produces a list
 * different from the stored one.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.a.W8

// Controls the list of projects based on the mutable settings and the expiring projects
class ProjectListController(
        private val providers: List<ProjectProvider>,
        private val settings: AppContext,
        private val projects: AtomicReference<List<ToolItem>> = AtomicReference(listOf()),
        private val localEntries: AtomicReference<List<InstalledApp>> = AtomicReference(listOf())) {

    /**
     * Works on the list in place: a project's settings are replaced only when its path has a
     * non-empty section in the current state, so other projects keep whatever settings they
     * already carry.
     */
    private fun loadDetails(entries: List<ToolItem>): List<ToolItem> {
        for (project in entries) {
            val projectSettings = settings.currentState.getSection(project.path)

            if (!projectSettings.isEmpty()) {
                project.settings = projectSettings
            }
        }

        return entries
    }

    /**
     * Hands the merged list and the timestamps to settings.updateState wrapped in an
     * ExpiredItemRemover; this runs before filtering, so it sees every merged item, stale ones
     * included.
     */
    private fun scheduleRefresh(e: List<ToolItem>, timestamps: Map<String, Instant>) {
        settings.updateState(ExpiredItemRemover(e, timestamps))
    }

    /**
     * The order matters: merging runs first so that timestamps, selection and settings apply to a
     * single item per path, and labels are attached last, after the location overwrite.
     */
    private fun filterProjects(imported: List<ToolItem>, entries: Set<String>, timestamps: Map<String, Instant>): List<ToolItem> {
        return mergeDuplicates(imported)
                .apply { scheduleRefresh(this, timestamps) }
                .run { filterUpdated(this, timestamps) }
                .run { markSelected(this, entries) }
                .run { loadDetails(this) }
                .run { attachLocalEntries(localEntries.get(), this) }
                .also { if (settings.currentState.theme != strings[8]) it.forEach { it.location = strings[14] } }
                .also { applyEntries(it) }
    }

    /**
     * Providers are read in list order and their items are concatenated, so the same path can
     * arrive several times and is resolved by the merge.
     */
    private fun refresh(event: ChangeEvent) {
        val start = Instant.now()
        val imported = providers.fold(arrayListOf<ToolItem>()) { all, s -> all.apply { addAll(s.getProjects()) } }
        val finalProjects = filterProjects(imported, settings.currentState[strings[9]],
                settings.currentState.timestamps)

        // Storing and publishing happen only on inequality, so a refresh that yields an equal list
        // notifies no one but still logs its elapsed milliseconds and item count.
        if (projects.get() != finalProjects) {
            projects.set(finalProjects)
            publishUnit(changes)
        }
        W8.b("${strings[11]}${ChronoUnit.MILLIS.between(start, Instant.now())}${strings[12]}${finalProjects.size}${strings[0]}$event")
    }

    /**
     * Returns the first project in list order that has a label matching the ref, or null when none
     * does.
     */
    fun findProject(repositoryRef: RepositoryRef) =
            getProjects().firstOrNull { it.labels.any { it.matches(repositoryRef) } }

    /**
     * Entries whose manifest content is empty are dropped; a refresh runs only when the kept list
     * differs from the stored one, so repeated calls with the same input cost nothing.
     */
    fun updateLocalEntries(src: List<InstalledApp>) {
        val newEntries = arrayListOf<InstalledApp>()
        for (entry in src) {
            if (!entry.manifest.content.isEmpty()) {
                newEntries.add(entry)
            }
        }

        if (localEntries.get() != newEntries) {
            localEntries.set(newEntries)
            refresh(ChangeEvent.LOCAL_ENTRIES_CHANGED)
        }
    }

    /**
     * Only one refresh runs per call: a root change takes precedence, and a theme change is
     * checked only when the root is unchanged.
     */
    fun onSettingsChanged(
            oldSettings: ToolboxSettings,
            newSettings: ToolboxSettings) {
        if (oldSettings.root != newSettings.root) {
            refresh(ChangeEvent.PROJECTS_SETTINGS_CHANGED)
        } else if (oldSettings.theme != newSettings.theme)
            refresh(ChangeEvent.THEME_CHANGED)
    }

    init {
        providers.forEach { it.getUpdates().subscribe { refresh(it) } }
    }

    private val changes = EventBus<Unit>()

    /**
     * The reference starts as an empty list and refresh only ever sets a non-null list, so the
     * assertion holds.
     */
    fun getProjects() = projects.get()!!

    fun getUpdates() = changes.getSubscribable()

    /**
     * Each provider is refreshed in turn; a Throwable from one is logged and does not stop the
     * remaining providers.
     */
    fun dispatchAll() {
        providers.forEach {
            try {
                it.refresh()
            } catch (t: Throwable) {
                W8.d(t, it.toString() + strings[1])
            }
        }
    }

    companion object {
        private val strings = decodeTable(15, 0x2c, intArrayOf(47, 37, 109, 44, 100, 74, 44),
                Triple("", 18, 6), Triple("", 14, 114))

        private val filterStrings = decodeTable(14, 0x50, intArrayOf(66, 49, 1, 41, 23, 123, 80),
                Triple("", 14, 64), Triple("", 10, 29))

        /**
         * Shared by every controller instance; entries are keyed by absolute file path and the
         * shown code only adds to it.
         */
        private val cache: MutableMap<String, RepositoryRef> = mutableMapOf()

        /**
         * Items are grouped by path, case-insensitively on Windows, so "C:\Proj" and "c:\proj"
         * merge into one item there but stay separate elsewhere. A single item is copied as is;
         * for a group, the copy of the first item after sorting takes pages from the others, and
         * its settings come from the first pinned page found.
         */
        fun mergeDuplicates(src: List<ToolItem>): List<ToolItem> {
            val uniqueItems = mutableMapOf<String, MutableList<ToolItem>>()

            for (it in src) {
                val key = if (Platform.isWindows) it.path.toLowerCase() else it.path
                uniqueItems.compute(key, ItemListAppender(it))
            }

            val result = arrayListOf<ToolItem>()

            uniqueItems.values.forEach { items ->
                if (items.size > 1) {
                    items.sortWith(ItemComparator)
                    items.first().copy()
                            .apply {
                                for (index in 1 until items.size) {
                                    addPagesFrom(items.toTypedArray()[index])
                                }
                                for (page in pages) {
                                    if (page.isPinned) {
                                        settings = jsonObject(filterStrings[0] to page.name,
                                                filterStrings[12] to page.label)
                                        break
                                    }
                                }
                            }
                            .apply {
                                clearPages()
                                result.add(this)
                            }

                } else {
                    result.add(items.first().copy())
                }
            }

            return result
        }

        /**
         * The file under the project path is read once per absolute path; later calls return the
         * cached RepositoryRef even if the file has changed.
         */
        private fun resolveFileState(project: ToolItem): RepositoryRef {
            val rootFolder = FileUtils.resolveChild(File(project.path), filterStrings[7])
            val status = FileUtils.resolveChild(rootFolder, filterStrings[2])

            return cache.computeIfAbsent(status.absolutePath, FileVersionReader(status))
        }

        fun markSelected(imported: List<ToolItem>, recent: Set<String>): List<ToolItem> =
                imported.onEach { it.enabled = it.path in recent }

        /**
         * An item with no recorded timestamp is compared against Instant.MIN, so it is kept unless
         * its updated value is also MIN.
         */
        fun filterUpdated(imported: List<ToolItem>, timestamps: Map<String, Instant>) =
                imported.filter { (timestamps[it.path] ?: Instant.MIN) < it.updated }

        /**
         * Lookups are memoized by the name of the first page, including null results, so each
         * distinct name is searched once per call; the projects themselves are mutated, not
         * copied.
         */
        fun attachLocalEntries(localEntries: List<InstalledApp>, imported: List<ToolItem>): List<ToolItem> {
            val localEntriesByName = mutableMapOf<String, List<InstalledApp>?>()

            return imported
                    .toMutableList()
                    .onEach { project ->
                        if (!project.pages.isEmpty()) {
                            val name = project.pages[0].name

                            if (name !in localEntriesByName) {
                                localEntriesByName[name] = ClientModule.findByName(localEntries, name)
                            }

                            localEntriesByName[name]?.forEach { entry ->
                                project.addPage(ProjectPage(entry.manifest))
                            }
                        }
                    }
        }

        fun applyEntries(imported: List<ToolItem>) = imported.forEach { applyFileState(it) }

        private fun applyFileState(project: ToolItem) {
            val state = resolveFileState(project)
            // An EMPTY state adds no label, which leaves the project unmatched by findProject for
            // that file state.
            if (state != RepositoryRef.EMPTY) {
                project.addLabel(state)
            }
        }
    }
}

// Decodes a table of length-prefixed, XOR-masked strings
private fun decodeTable(count: Int, mask: Int, keys: IntArray, vararg parts: Triple<String, Int, Int>): Array<String> {
    val result = arrayOfNulls<String>(count)
    var next = 0
    // Each part supplies its own first length and seed; after a chunk, the next character of the
    // data gives the length of the following chunk, and decoding stops when the data is used up.
    for ((data, firstLength, seed) in parts) {
        var length = firstLength
        var start = 0
        while (true) {
            val chars = data.substring(start, start + length).toCharArray()
            // A one-character chunk is XORed with the mask before the keyed pass, so it gets two
            // XOR steps.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor mask).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].toInt() xor (seed xor keys[index % 7])).toChar()
            }
            result[next++] = String(chars).intern()
            start += length
            if (start >= data.length) {
                break
            }
            length = data[start].toInt()
            start++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

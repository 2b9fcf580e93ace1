/*
 * Keeps a merged, filtered list of project records gathered from several listeners and emits a
 * state event whenever that list really changes. A reload in notifyChanged asks every provider for
 * projects and runs them through filterProjects. That step merges duplicates, writes paths and
 * hidden entries to settings, drops hidden ones, marks favorites and applies stored channels
 * before the list is compared with the current one. Changes to local entries, the settings project
 * list or the window theme also trigger reloads. The companion builds a string table used in log
 * messages and holds a shared product map.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProductRecord
import com.jetbrains.toolbox.model.ToolboxSettings
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.tinylog.kotlin.Logger

class ProjectListManager(
    private val providers: List<Listener>,
    private val settingsManager: SettingsManager,
    projects: List<ProjectRecord> = emptyList(),
    localEntries: List<AppItem> = emptyList(),
) {
    /**
     * Replaced only when an update differs element by element, so repeating the same items causes
     * no reload.
     */
    private var localEntries: List<AppItem> = localEntries

    /**
     * Only notifyChanged assigns this, so readers always see the last published list.
     */
    var projects: List<ProjectRecord> = projects
        private set

    val state: ReadOnlyFlow<Unit>
        get() = stateHolder.registry

    init {
        for (provider in providers) {
            // Every change reported by a provider triggers a full reload, tagged with that
            // change's reason.
            provider.changes().collect { reason -> notifyChanged(reason) }
        }
    }

    // Created only after the providers have been subscribed
    private val stateHolder = EventEmitter<Unit>()

    // Applies the channel stored in the settings to every project that has one
    private fun validateProjects(projects: List<ProjectRecord>): List<ProjectRecord> {
        // Records are changed in place through setState and the same list is returned; a project
        // with an empty stored channel keeps its current state.
        projects.forEach { project ->
            val channel = settingsManager.settings.getProjectChannel(project.path)
            if (!channel.isEmpty()) {
                project.setState(channel)
            }
        }
        return projects
    }

    /**
     * Stores only the paths, in merged order, and replaces the whole excludedProjects map with
     * hidden.
     */
    internal suspend fun applyProjectsUpdate(updatedProjects: List<ProjectRecord>, hidden: Map<String, Instant>) {
        settingsManager.updateSettings { settings ->
            settings.copy(
                projects = updatedProjects.map { it.path },
                excludedProjects = hidden
            )
        }
    }

    internal suspend fun filterProjects(
        projects: List<ProjectRecord>,
        favorites: Set<String>,
        hidden: Map<String, Instant>
    ): List<ProjectRecord> {
        // Merging comes first so that settings receive deduplicated paths, and refreshProjects
        // gets the final list.
        return run {
            val merged = mergeDuplicateProjects(projects)
            applyProjectsUpdate(merged, hidden)
            val filtered = filterHiddenProjects(merged, hidden)
            val favorite = markFavorites(filtered, favorites)
            val usedProjects = validateProjects(favorite)
            attachLocalItems(emptyList(), usedProjects)
        }.also { refreshProjects(it) }
    }

    internal suspend fun notifyChanged(reason: SourceChangeType) {
        val start = Instant.now()
        val newProject = mutableListOf<ProjectRecord>()
        // Providers are queried one after another and their results are concatenated in provider
        // order.
        providers.forEach { provider ->
            val loaded = provider.loadProjects()
            newProject.addAll(loaded)
        }
        val filtered =
            filterProjects(newProject, settingsManager.settings.enabledProjectPaths, settingsManager.settings.excludedProjects)
        // Compares element by element, so a reload that yields an equal list (for example after a
        // theme change) emits nothing but is still logged.
        val changed = !FileUtils.listsEqualElementwise(this.projects, filtered)
        if (changed) {
            this.projects = filtered
            stateHolder.awaitAndEmit()
        }
        val elapsed = Instant.now().let { now ->
            start.let { ChronoUnit.MILLIS.between(it, now) }
        }
        Logger.info("${STRINGS[2]}$elapsed${STRINGS[7]}${filtered.size}${STRINGS[3]}$reason")
    }

    fun stopProviders() {
        // Each stop is wrapped separately, so one provider that throws does not keep the rest from
        // stopping.
        providers.forEach {
            try {
                it.stop()
            } catch (e: Throwable) {
                Logger.error(e, "$it${STRINGS[9]}")
            }
        }
    }

    fun findProject(info: ProductRecord): ProjectRecord? {
        // Scans in list order and returns the first project with any matching info, or null if
        // none matches.
        projects.forEach { project ->
            project.infos.forEach { productInfo ->
                if (productInfo.matches(info)) {
                    return project
                }
            }
        }
        return null
    }

    suspend fun updateLocalEntries(items: List<AppItem>) {
        // Keeps an item only when stringLists is non-null and its excludes is non-empty; all other
        // items are dropped.
        val newItems = items.mapNotNull {
            val channel = it.item.stringLists()?.excludes
            if (channel?.isNotEmpty() == true) it else null
        }.toMutableList()
        if (!FileUtils.listsEqualElementwise(this.localEntries, newItems)) {
            this.localEntries = newItems
            notifyChanged(SourceChangeType.LOCAL_ENTRIES_CHANGED)
        }
    }

    suspend fun onSettingsChanged(oldSettings: ToolboxSettings, newSettings: ToolboxSettings) {
        // The projects check wins, so when both the projects and the theme change there is one
        // reload with the projects reason.
        if (oldSettings.projects != newSettings.projects) {
            notifyChanged(SourceChangeType.PROJECTS_SETTINGS_CHANGED)
        } else if (oldSettings.window.theme != newSettings.window.theme) {
            notifyChanged(SourceChangeType.THEME_CHANGED)
        }
    }

    companion object {
        // Encrypted string table, decoded once when the class is loaded
        private val STRINGS: Array<String?> = decodeStrings()

        @JvmStatic
        val productInfos = mutableMapOf<String, ProductRecord>()

        // Two segments, each a run of length-prefixed chunks decoded with its own key
        private fun decodeStrings(): Array<String?> {
            // Eleven slots are filled in order across both segments by the shared count.
            val result = arrayOfNulls<String>(11)
            var count = 0
            for ((key, data, firstLength) in listOf(Triple(80, "", 14), Triple(98, "", 24))) {
                var length = firstLength
                var index = 0
                // After each chunk, the char that follows gives the next chunk's length as its
                // code, and the loop ends once the index reaches the data end.
                while (true) {
                    result[count++] = decode(key, toChars(data.substring(index, index + length)))
                    index += length
                    if (index >= data.length) break
                    length = data[index].code
                    index++
                }
            }
            return result
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A one-char chunk gets one extra xor with 0x46 before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles through seven values by position; each char is xored with key
                // xor mask.
                val mask = when (index % 7) {
                    0 -> 101
                    1 -> 23
                    2 -> 87
                    3 -> 43
                    4 -> 56
                    5 -> 126
                    else -> 70
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

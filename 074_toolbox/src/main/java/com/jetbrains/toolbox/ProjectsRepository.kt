/*
 * Maintains the visible project list built from several providers. Provider change streams,
 * local-entry updates and relevant settings changes all lead into publishChange. It flattens
 * provider projects, deduplicates them, drops paths that have an entry in the settings'
 * last-opened map, marks favorites, applies stored project entries and sorts. The result replaces
 * projects and notifies refreshState subscribers only when its elements differ from the current
 * list. Settings are read through settings.settings on each rebuild and pruned through
 * settings.update.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.ProjectDescriptor
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.tinylog.kotlin.Logger

internal class ProjectsRepository(
    private val providers: List<BaseUpdater>,
    private val settings: SettingsManager,
    var projects: List<Project> = listOf(),
    private var localEntries: List<AppItem> = listOf()
) {
    /**
     * Subscribes publishChange to every provider, so a change from any provider triggers a full
     * rebuild.
     */
    init {
        providers.forEach {
            it.changes.subscribe(::publishChange)
        }
    }

    private val refreshState = HandlerRegistry<Unit>()

    fun getRefreshState(): Subscribable<Unit> = refreshState.subscriptions

    /**
     * Returns the first project, in current list order, with any descriptor matching info, or null
     * if none match or the list is empty.
     */
    fun findProject(info: ProjectDescriptor): Project?{
        projects.forEach { target ->
            target.descriptors.forEach { update ->
                if(update.matches(info))return target
            }
        }
        return null
    }

    /**
     * Keeps only items whose projectInfo has a non-null, non-empty projectPaths list. When the
     * filtered list differs from the stored one, it is stored and a rebuild is published;
     * otherwise nothing happens.
     */
    suspend fun updateLocalEntries(items: List<AppItem>)  =
        items
            .filter{
                val projectData = it.details.projectInfo
                if (projectData != null) {
                    val targetProjectPath = projectData.projectPaths;
                    if(targetProjectPath != null) {
                        return@filter targetProjectPath.isNotEmpty()
                    }
                }
                false
            }
            .let {
                if (!localEntries.sameElements(it)) {
                    localEntries = it
                    publishChange(ChangeReason.LOCAL_ENTRIES_CHANGED)
                }
            }


    /**
     * Rebuilds from scratch on every call whatever the reason; reason is only logged, along with
     * the elapsed milliseconds and the resulting size.
     */
    private suspend fun publishChange(reason: ChangeReason) {
        val startedMillis = Instant.now()
        val snapshot =
            providers.flatMap { provider ->
                provider.projects
            }.let { rawProjects ->
                computeVisible(
                    rawProjects,
                    settings.settings.favorites,
                    settings.settings.lastOpenedTimes
                )
            }
            // The sameElements check avoids dispatching when a rebuild yields the same projects.
            if (!projects.sameElements(snapshot)) {
                projects = snapshot
                refreshState.dispatch()
            }
        Logger.info("${STRINGS[4]}${ChronoUnit.MILLIS.between(startedMillis, Instant.now())}${STRINGS[2]}${snapshot.size}${STRINGS[8]}$reason")

    }

    private suspend fun computeVisible(
        projects: List<Project>,
        favorites: Set<String>,
        hidden: Map<String, Instant>
    ): List<Project> {
        // sync runs on the deduplicated list before filtering, so the settings map is first pruned
        // to paths that still exist.
        val deduplicated = projects.deduplicate()
        deduplicated.sync(hidden)
        return attachLocalEntries(
            localEntries,
            updateStatuses(deduplicated.expiredRows(hidden).withFavorites(favorites))
        ).also { it.sortVisible() }
    }


    /**
     * A change to the projects settings triggers one rebuild and returns early, so a simultaneous
     * theme change does not cause a second one.
     */
    suspend fun onSettingsChanged(oldSettings: AppSettings, newSettings: AppSettings) {
        if (oldSettings.projects != newSettings.projects) {
            publishChange(ChangeReason.PROJECTS_SETTINGS_CHANGED)
            return
        }

        if (oldSettings.notifications.theme != newSettings.notifications.theme) {
            publishChange(ChangeReason.THEME_CHANGED)
        }
    }

    /**
     * Mutates projects in place; a project whose entry is default is left untouched.
     */
    private fun updateStatuses(candidates: List<Project>): List<Project> {
        candidates.forEach {
            val entry = settings.settings.getProjectEntry(it.path)
            if (!entry.isDefault()) it.applyEntry(entry)
        }
        return candidates
    }

    /**
     * Writes back only the map keys that match some current project's path. For example, keys a
     * and b with only a present leaves a.
     */
    private suspend fun List<Project>.sync(hidden: Map<String, Instant>) {
        val present = this
        settings.update { current ->
            current.withHidden(hidden.filterKeys { path -> present.any { it.path == path } })
        }
    }

    /**
     * Each provider's dispose runs in its own try, so one failure is logged and the remaining
     * providers are still disposed.
     */
    fun disposeProviders() =
        providers.forEach {
            try {
                it.dispose()
            } catch (error: Throwable) {
                Logger.error(error, "$it${STRINGS[10]}")
            }
        }


    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        val registry = mutableMapOf<String, ProjectDescriptor>()

        /**
         * Groups by path, then by concrete class name, keeping the last of each group. Two
         * projects of the same class at /x collapse to the later one, while projects of different
         * classes at /x both remain.
         */
        fun List<Project>.deduplicate() =
            groupBy { it.path }
                .mapValues { (_, sameFolder) ->
                    sameFolder
                        .groupBy { it::class.simpleName }
                        .map { (_, duplicates) -> duplicates.last() }
                }
                .flatMap { it.value }

        /**
         * Keeps only projects whose path has no entry in the map.
         */
        fun List<Project>.expiredRows(hidden: Map<String, Instant>) =
            filter { hidden[it.path] == null }

        fun List<Project>.withFavorites(favorites: Set<String>) =
            onEach { it.isFavorite = it.path in favorites }

        /**
         * sortedByDescending on a Boolean puts projects listed in some local entry's projectPaths
         * first, keeping relative order within each group. Because the later sort is stable, this
         * order survives only among projects with equal favorite flag and path.
         */
        fun attachLocalEntries(
            localEntries: List<AppItem>,
            projects: List<Project>
        ): MutableList<Project> =
            projects.sortedByDescending { project ->
                localEntries.any { entry ->
                    entry.details.projectInfo?.projectPaths?.contains(project.path) == true
                }
            }.toMutableList()

        fun MutableList<Project>.sortVisible() = sortWith(orderBy())

        /**
         * Favorites sort first, since false orders before true, then by path ascending.
         */
        private fun orderBy() = compareBy<Project>({ !it.isFavorite }, { it.path })

        // Builds the string table from its encoded segments; each segment is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(11)
            var index = 0
            var data = ""
            var length = data.length
            var segmentLength = '/'.code
            var position = -1
            var key = 92
            var firstPart = true
            while (true) {
                position++
                table[index++] = decode(key, seedChars(data.substring(position, position + segmentLength)))
                position += segmentLength
                if (position < length) {
                    segmentLength = data[position].code
                    continue
                }
                if (!firstPart) break
                data = ""
                length = data.length
                segmentLength = 15
                position = -1
                key = 77
                firstPart = false
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * A segment of length one has its single char XORed with 0x68 before decoding.
         */
        private fun seedChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key xor a mask chosen by position mod 7, then interns the resulting
         * string.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 44
                    1 -> 90
                    2 -> 24
                    3 -> 80
                    4 -> 80
                    5 -> 65
                    else -> 104
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

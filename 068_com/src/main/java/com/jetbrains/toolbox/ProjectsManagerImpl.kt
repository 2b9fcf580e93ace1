/*
 * Gathers projects from several sources and runs them through a fixed pipeline of merging, hiding,
 * favorites, default-open items, dominating items and git info. The result is published as a
 * sorted list of model entries on a state flow. Updates come from source callbacks, from changes
 * in the dominating local feed items, and from changes in the project settings; refresh asks every
 * source to search again. listOfProjects keeps the last filtered list, and a deep comparison
 * against it suppresses emissions when nothing changed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.fromProject
import com.jetbrains.toolbox.manager.ProjectsManager
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

class ProjectsManagerImpl(
    private val projectSources: List<ProjectSource>,
    private val settingsManager: SettingsManager
) : ProjectsManager {
    val projects: List<Project>
        get() = listOfProjects
    /**
     * Last filtered result, exposed read-only through projects and replaced only when
     * updateProjects finds a deep difference.
     */
    private var listOfProjects = emptyList<Project>()
    /**
     * Feed items that dominate at least one entry; filter hands them to addDominates.
     */
    private var dominatingItems = emptyList<LocalFeedItem>()

    init {
        for (projectSource in projectSources) {
            projectSource.projectsDetected { updateProjects(it) }
        }
    }

    private val _state = MutableStateFlow<List<ApplicationManagerModelProjectEntry>>(emptyList())
    override val state: StateFlow<List<ApplicationManagerModelProjectEntry>> = _state.asStateFlow()

    suspend fun setLocalDominatingItems(items: List<LocalFeedItem>) {
        // Null activation, null dominates and empty dominates all fail the == true check and are
        // dropped.
        val dominating = items.filter { it.feedItem.activation?.dominates?.isNotEmpty() == true }
        // A repeated set of the same dominating items triggers no rebuild.
        if (!deepEquals(dominatingItems, dominating)) {
            dominatingItems = dominating
            updateProjects(ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
        }
    }

    suspend fun onSettingsChange(oldSettings: SelfSettings, newSettings: SelfSettings) {
        // Only the projects part of the settings is compared, so changes elsewhere in the settings
        // cause no update.
        WorkerThread.runInThread {
            if (oldSettings.projects != newSettings.projects) {
                updateProjects(ProjectsUpdateReason.PROJECTS_SETTINGS_CHANGED)
            }
        }
    }

    override fun refresh() {
        for (projectSource in projectSources) {
            // A failing source is logged and the loop continues with the next one.
            try {
                projectSource.forcedSearch()
            } catch (e: Throwable) {
                Logger.error(e, "$projectSource${messages[5]}")
            }
        }
    }

    private suspend fun updateProjects(reason: ProjectsUpdateReason) {
        val start = Instant.now()
        // Rebuilt from all sources on every call, so duplicates across sources reach filter, where
        // mergeProjects combines them.
        val projects: MutableList<Project> = mutableListOf()
        for (projectSource in projectSources) {
            projects.addAll(projectSource.projects)
        }
        val filteredProjects = filter(projects)
        // The filtered, unsorted list is compared, so an emission happens only on a real change.
        if (!deepEquals(listOfProjects, filteredProjects)) {
            listOfProjects = filteredProjects
            val sortedProjects = listOfProjects.map { it.fromProject() }.sorted()
            _state.emit(sortedProjects)
        }
        // Logged on every call with elapsed milliseconds, project count and reason, even when
        // nothing was emitted.
        Logger.info(messages[3] + ChronoUnit.MILLIS.between(start, Instant.now()) + messages[0] + filteredProjects.size + messages[8] + reason)
    }

    suspend fun filter(projects: List<Project>): List<Project> {
        // Both settings lists are read once, so updateHidden and removeHidden see the same
        // snapshot.
        val favoriteProjects = settingsManager.settings.favoriteProjects
        val hiddenProjects = settingsManager.settings.hiddenProjects
        val mergedProjects = ProjectsHelper.mergeProjects(projects)
        val settingsProjects = ProjectsHelper.updateHidden(mergedProjects, hiddenProjects, settingsManager)
        // Hidden projects are removed before favorites, default-open items, dominating items and
        // git info are applied, so those steps see only visible projects.
        val filtered = ProjectsHelper.removeHidden(settingsProjects, hiddenProjects)
        val sorted = ProjectsHelper.setupFavorites(filtered, favoriteProjects)
        val prioritized = ProjectsHelper.setDefaultOpenItems(sorted, settingsManager.settings)
        val dominated = ProjectsHelper.addDominates(prioritized, dominatingItems)
        val vcs = ProjectsHelper.addExistingGitVcs(dominated)
        return vcs
    }

    /**
     * Returns the first project that has any VCS entry similar to vcsInfo, or null.
     */
    fun getProjectByVcsInfo(vcsInfo: VcsInfo): Project? = projects.find { project ->
        project.vcsInfo.find { vcs ->
            vcs.isSimilar(vcsInfo)
        } != null
    }

    companion object {
        private val messages: Array<String> = decodeMessages()

        private val XOR_TABLE = intArrayOf(10, 46, 99, 1, 75, 121, 63)

        // Messages are stored as length-prefixed encoded chunks in two blobs, each with its own key.
        private fun decodeMessages(): Array<String> {
            val result = arrayOfNulls<String>(9)
            var index = 0
            // Each triple holds a blob, the length of its first chunk and its key.
            for ((data, firstLength, key) in listOf(Triple("", 10, 87), Triple("", 47, 17))) {
                var length = firstLength
                var position = 0
                while (true) {
                    // index runs on across both blobs, filling the nine slots in order.
                    result[index++] = decode(key, prepare(data.substring(position, position + length)))
                    position += length
                    if (position >= data.length) break
                    // After a first chunk of 10 characters, position is 10, the character there
                    // gives the next length, and that chunk starts at 11.
                    length = data[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks get this extra xor with 0x3f.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask is key xor a table entry that repeats every seven characters; with key
                // 87 the first character uses 87 xor 10 = 93.
                chars[i] = (chars[i].code xor (key xor XOR_TABLE[i % 7])).toChar()
            }
            // Interning makes equal messages share one instance.
            return String(chars).intern()
        }
    }
}

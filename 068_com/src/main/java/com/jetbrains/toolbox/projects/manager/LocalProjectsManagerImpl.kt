/*
 * Keeps one merged, filtered list of projects gathered from several project sources and publishes
 * it as a sorted StateFlow. Source detection callbacks, changes to dominating local entries and
 * changes to project settings all run the same update step. That step flattens every source's
 * projects, runs them through the helper pipeline in filter, and stores and emits the result only
 * when its contents differ. A collector sees the state only after it has stayed quiet for 30
 * seconds. Log text comes from a string table that the companion object builds once.
 */
package com.jetbrains.toolbox.projects.manager

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.ProjectsHelper
import com.jetbrains.toolbox.ProjectsUpdateReason
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.fromProject
import com.jetbrains.toolbox.deepEquals
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager

import java.time.Instant
import java.time.temporal.ChronoUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce

import org.tinylog.kotlin.Logger

/**
 * Uses a SupervisorJob on the IO dispatcher, so a failing child coroutine, such as the debounced
 * collector, does not cancel the others.
 */
@OptIn(FlowPreview::class)
class LocalProjectsManagerImpl(
    private val projectSources: List<ProjectSource>,
    private val settingsManager: SettingsManager,
    val statisticsManager: StatisticsManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : ProjectsManager<ApplicationManagerModelProjectEntry>,
    CoroutineScope {

    /**
     * Holds the last filtered list. updateProjects is the only writer, and it replaces the list
     * only when the contents differ.
     */
    var projects: List<Project> = emptyList()
        private set

    /**
     * Holds the local entries whose activation has a non-empty dominates list. filter passes them
     * to addDominates.
     */
    private var dominatingItems: List<ApplicationManagerModelLocalEntry> = emptyList()

    private val _state: MutableStateFlow<List<ApplicationManagerModelProjectEntry>> =
        MutableStateFlow(emptyList())
    override val state: StateFlow<List<ApplicationManagerModelProjectEntry>> = _state.asStateFlow()

    init {
        for (source in projectSources) {
            // Each detection event from a source reruns the whole merge and filter, using the
            // reason that source supplies.
            source.projectsDetected.invoke { reason ->
                updateProjects(reason)
            }
        }
        launch {
            // With a 30000 ms debounce, a burst of emissions reaches the collector only as its
            // last value, once no new value has arrived for 30 seconds.
            state.debounce(30000).collect(LocalProjectsManagerImplCollector(this@LocalProjectsManagerImpl))
        }
    }

    suspend fun setLocalDominatingItems(items: List<ApplicationManagerModelLocalEntry>) {
        // An entry is dropped if its activation is null or its dominates list is null or empty.
        val newDominatingItems = items.filter { !it.localItem.feedItem.activation?.dominates.isNullOrEmpty() }
        // The pipeline is skipped when the dominating set is deep-equal to the current one.
        if (!deepEquals(dominatingItems, newDominatingItems)) {
            dominatingItems = newDominatingItems
            updateProjects(ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
        }
    }

    suspend fun onSettingsChange(oldSettings: SelfSettings, newSettings: SelfSettings) {
        // The check runs in a new coroutine, so the caller does not wait for it. Changes to any
        // settings other than projects do not trigger an update here.
        launch {
            if (oldSettings.projects != newSettings.projects) {
                updateProjects(ProjectsUpdateReason.PROJECTS_SETTINGS_CHANGED)
            }
        }
    }

    override suspend fun refresh() {
        for (source in projectSources) {
            // Each source is searched in its own try block. A Throwable from one source is logged,
            // and the remaining sources are still searched.
            try {
                source.forcedSearch()
            } catch (e: Throwable) {
                Logger.error(e, "$source${stringTable[7]}")
            }
        }
    }

    private suspend fun updateProjects(reason: ProjectsUpdateReason) {
        val startTimestamp = Instant.now()
        val allProjects = projectSources.flatMap { p -> p.projects }
        val filteredProjects = filter(allProjects)

        // Nothing is mapped, sorted or emitted unless the filtered list differs from the stored
        // one.
        if (!deepEquals(projects, filteredProjects)) {
            projects = filteredProjects
            _state.emit(projects.map(::fromProject).sorted())
        }

        // A log line is written on every call, even when nothing changed. It records the elapsed
        // milliseconds, the project count and the reason.
        Logger.info(
            "${stringTable[3]}${ChronoUnit.MILLIS.between(startTimestamp, Instant.now())}" +
                    "${stringTable[9]}${filteredProjects.size}${stringTable[2]}$reason"
        )
    }

    /**
     * Order of steps: merge, update hidden, remove hidden, favorites, default open items,
     * dominates, then git VCS. The hidden list is read once and shared by both hidden steps.
     * setDefaultOpenItems reads settings.value again.
     */
    suspend fun filter(projects: List<Project>): List<Project> {
        val favoriteProjects = settingsManager.settings.value.favoriteProjects
        val hiddenProjects = settingsManager.settings.value.hiddenProjects
        return ProjectsHelper.addExistingGitVcs(
            ProjectsHelper.addDominates(
                ProjectsHelper.setDefaultOpenItems(
                    ProjectsHelper.setupFavorites(
                        ProjectsHelper.removeHidden(
                            ProjectsHelper.updateHidden(
                                ProjectsHelper.mergeProjects(projects),
                                hiddenProjects,
                                settingsManager,
                            ),
                            hiddenProjects,
                        ),
                        favoriteProjects,
                    ),
                    settingsManager.settings.value,
                ),
                dominatingItems,
            ),
        )
    }

    fun getProjectByVcsInfo(vcsInfo: VcsInfo): Project? {
        // Returns the first project with any VcsInfo similar to the argument, or null if there is
        // none. It searches only the last published list.
        return projects.find { project -> project.vcsInfo.any { it.isSimilar(vcsInfo) } }
    }

    companion object {
        private var managerImpls: Array<ApplicationManagerImpl?>? = null

        private lateinit var stringTable: Array<String?>

        init {
            val strings = arrayOfNulls<String>(10)
            var index = 0
            var encoded = ""
            var segmentLength = '/'.code
            var key = 24
            var stringOffset = -1
            var lastPass = false

            managerImpls = arrayOfNulls<ApplicationManagerImpl>(1)
            // Each encoded block holds length-prefixed segments; a second block follows the first with another key
            while (true) {
                // Steps past the length char before taking the segment.
                stringOffset++
                strings[index++] = decode(
                    key,
                    prepare(encoded.substring(stringOffset, stringOffset + segmentLength))
                )
                stringOffset += segmentLength
                if (stringOffset < encoded.length) {
                    segmentLength = encoded[stringOffset].code
                    continue
                }
                if (lastPass) {
                    break
                }
                lastPass = true
                encoded = ""
                segmentLength = '\u000e'.code
                key = 83
                stringOffset = -1
            }

            stringTable = strings
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char segment has its char XORed with 0x35 before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 chars. For example, with key 24, position 0 XORs with
                // 24 xor 5 = 29, and position 7 uses the same value again.
                val mask = when (i % 7) {
                    0 -> 5
                    1 -> 57
                    2 -> 10
                    3 -> 85
                    4 -> 42
                    5 -> 45
                    else -> 53
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}

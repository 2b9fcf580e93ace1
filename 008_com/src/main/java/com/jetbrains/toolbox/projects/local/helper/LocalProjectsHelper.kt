/*
 * Prepares a list of scanned local projects for display. mergeAndFilter runs the steps in a fixed
 * order: merge entries that share a path, unhide projects modified since they were hidden, drop
 * the ones still hidden, mark favorites, apply per-project default open items from settings, and
 * attach Git remote info. Every step returns a new list except updateHidden, which writes to the
 * settings flow and hands back the same list. Git lookups are cached per config file for the life
 * of the object.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.datamodel.NewOpenItem
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

object LocalProjectsHelper {

    /**
     * Keyed by the absolute path of .git/config, and entries are never removed, so a lookup
     * result, including NO_VCS, is reused for the life of the object.
     */
    private val vcsInfoCache = ConcurrentHashMap<String, VcsInfo>()

    // Paths are compared case-insensitively on Windows
    private val LocalProject.fullPathKey
        get() = when {
            OS.isWindows() -> path.lowercase()
            else -> path
        }

    fun List<LocalProject>.mergeAndFilter(settingsManager: SettingsManager): List<LocalProject> {
        val settings = settingsManager.settings.value
        val favorites = settings.favoriteProjects
        val hidden = settings.hiddenProjects

        // removeHidden uses the same hidden snapshot as updateHidden and keeps exactly the
        // projects that updateHidden unhides, so the returned list agrees with the updated
        // settings.
        return mergeProjects()
            .updateHidden(hidden, settingsManager)
            .removeHidden(hidden)
            .setupFavorites(favorites)
            .setDefaultOpenItems(settings)
            .addExistingGitVcs()
    }

    fun List<LocalProject>.mergeProjects(): List<LocalProject> {
        return groupBy { it.fullPathKey }.mapValues { it.value.toMutableList() }.values.map { groupedProjects ->
            val projectToShow = groupedProjects.reduce { acc, p -> if (acc < p) p else acc } // take the greatest of the grouped projects
            val newOpenItems = newOpenItems(groupedProjects)

            projectToShow.copy(
                newOpenItems = newOpenItems.toSet(),
                defaultNewOpenItem = newOpenItems.filterIsInstance<NewOpenItem.Installed>().firstOrNull()?.channelId
            )
        }
    }

    private fun newOpenItems(groupedProjects: List<LocalProject>): List<NewOpenItem> {
        // For two items with the same key modified at 10 and 20, sorting first makes distinctBy
        // keep the one at 20.
        val allNewOpenItems = groupedProjects.flatMap { it.newOpenItems }.sortedByDescending { it.projectLastModified }.distinctBy { it.key }

        // Installed items take priority, and the full list is used only when none are installed.
        return allNewOpenItems.filterIsInstance<NewOpenItem.Installed>().ifEmpty { allNewOpenItems }
    }

    fun List<LocalProject>.setDefaultOpenItems(
        settings: SelfSettings,
    ): List<LocalProject> {
        return map { project ->
            val projectSettings = settings.projects[project.path]
            // A saved setting overrides the merged default. The lookup uses the exact path, not
            // the case-folded key.
            val defaultNew = projectSettings?.newOpen ?: project.defaultNewOpenItem

            project.copy(defaultNewOpenItem = defaultNew)
        }
    }

    fun List<LocalProject>.updateHidden(
        hidden: Map<String, Instant>,
        settingsManager: SettingsManager,
    ): List<LocalProject> {
        // Unhide projects that were modified after they were hidden
        forEach {
            val path = it.path
            hidden[path]?.let { hiddenDate ->
                if (hiddenDate < it.lastModified) {
                    settingsManager.settings.update {
                        it.markProjectHidden(path, false)
                    }
                }
            }
        }
        return this
    }

    fun List<LocalProject>.setupFavorites(favorites: Set<String>): List<LocalProject> {
        return map {
            it.copy(
                isFavorite = favorites.contains(it.path)
            )
        }
    }

    fun List<LocalProject>.removeHidden(hidden: Map<String, Instant>): List<LocalProject> =
        filter {
            // A project missing from the map gets DISTANT_PAST, so it is kept whenever its
            // lastModified is later than that.
            val hiddenDate = hidden[it.path] ?: Instant.DISTANT_PAST
            hiddenDate < it.lastModified
        }

    fun List<LocalProject>.addExistingGitVcs(): List<LocalProject> {
        return map {
            val gitInfo = getExistingGitVcs(it)

            if (gitInfo != VcsInfo.NO_VCS) it.copy(vcsInfo = it.vcsInfo + gitInfo)
            else it
        }
    }

    private fun getExistingGitVcs(project: LocalProject): VcsInfo {
        val configFile = File(project.path) / ".git" / "config"
        val key = configFile.absolutePath

        // Every return path, including the exception path, yields a value that computeIfAbsent
        // stores.
        return vcsInfoCache.computeIfAbsent(key) {
            try {
                var inRemote = false

                if (configFile.exists()) {
                    configFile.readLines().forEach {
                        // trimIndent drops leading indentation, so an indented header still starts
                        // the origin section.
                        if (it.trimIndent().startsWith("[remote \"origin\"]")) {
                            inRemote = true
                        } else if (inRemote) {
                            // Any other section header ends the origin section. The header line
                            // itself still falls through to the split below and is ignored because
                            // it yields one token.
                            if (it.startsWith("[") && !it.startsWith("[remote \"origin\"]"))
                                inRemote = false

                            // Splitting on '=' and whitespace turns "\turl = x" into ["url", "x"].
                            val keyValList = it.split(Regex("[=\\s]+")).filter { it.isNotEmpty() }

                            if (keyValList.size > 1) {
                                if (keyValList[0] == "url") {
                                    return@computeIfAbsent VcsInfo(keyValList[1])
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                Logger.info(t, "Failed to detect Git repository for ${project.path}: ${t.message}")
            }

            VcsInfo.NO_VCS
        }
    }
}

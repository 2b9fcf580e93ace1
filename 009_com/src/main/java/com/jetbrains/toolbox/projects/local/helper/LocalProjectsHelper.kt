/*
 * Turns the raw list of locally found projects into the list to show. It merges entries that share
 * a path (case-insensitively on Windows), un-hides or drops projects by their hide time, and marks
 * favorites. It applies per-project default open choices from settings, appends open items for
 * dominating installed apps, and attaches the Git "origin" URL. mergeAndFilter runs these steps in
 * a fixed order on one settings snapshot, and Git lookups are shared across calls through a
 * concurrent cache keyed by config path.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.NewOpenItem
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object LocalProjectsHelper {
    /**
     * Nothing in this object removes entries, so a config path is parsed at most once for the
     * object's lifetime, and failed or empty lookups are cached as NO_VCS too.
     */
    private val vcsInfoCache = ConcurrentHashMap<String, VcsInfo>()

    /**
     * On Windows "C:\Proj" and "c:\proj" give the same key, so mergeProjects folds them into one
     * project.
     */
    private val LocalProject.fullPathKey: String
        get() = if (OS.isWindows) path.lowercase(Locale.ROOT) else path

    fun List<LocalProject>.mergeAndFilter(
        localItems: List<ApplicationManagerModelLocalEntry>,
        openItemManager: OpenItemManager,
        settingsManager: SettingsManager,
    ): List<LocalProject> {
        // Read once, so every step sees the same snapshot even though updateHidden may write new
        // settings during the chain.
        val preferences = settingsManager.settings.value
        val favorites = preferences.favoriteProjects
        val hidden = preferences.hiddenProjects

        // removeHidden uses the stale snapshot, but its keep test matches updateHidden's un-hide
        // test, so projects just un-hidden are still kept.
        return this
            .mergeProjects()
            .updateHidden(hidden, settingsManager)
            .removeHidden(hidden)
            .setupFavorites(favorites)
            .setDefaultOpenItems(preferences)
            .addDominates(localItems, openItemManager)
            .addExistingGitVcs()
    }

    fun List<LocalProject>.mergeProjects(): List<LocalProject> = this
        .groupBy { it.fullPathKey }
        .values
        .map { groupedProjects ->
            val latestProjectsState = groupedProjects.max()
            val allOpenItems = openItems(groupedProjects)
            val allNewOpenItems = newOpenItems(groupedProjects)

            latestProjectsState.copy(
                defaultOpenItem = allOpenItems.firstOrNull { it.installed }?.let { ApplicationIdAndChannel(it.applicationType, it.channelId) } ?: latestProjectsState.defaultOpenItem,
                openItems = allOpenItems,
                newOpenItems = allNewOpenItems.toSet(),
                defaultNewOpenItem = allNewOpenItems.filterIsInstance<NewOpenItem.Installed>().firstOrNull()?.channelId,
            )
        }

    // Keeps the most recent item per key; if any of them is installed, only installed ones remain,
    // otherwise just the top item.
    private fun openItems(groupedProjects: List<LocalProject>): Set<OpenItem> = groupedProjects
        .flatMap(LocalProject::openItems)
        .groupBy(OpenItem::key)
        .mapNotNull { it.value.maxByOrNull(OpenItem::projectLastModified) }
        .sortedDescending()
        .toMutableSet()
        .run {
            // Example: sorted items A (installed), B (not installed), C (installed) give {A, C};
            // with none installed, only A remains.
            if (any(OpenItem::installed)) {
                removeIf { !it.installed }
                this
            } else {
                val topItem = firstOrNull()
                if (topItem != null) {
                    mutableSetOf(topItem)
                } else {
                    mutableSetOf()
                }
            }
        }

    private fun newOpenItems(groupedProjects: List<LocalProject>): List<NewOpenItem> {
        // Sorting by key puts equal keys next to each other, so distinctBy keeps the first of each
        // run after the descending sort.
        val allNewOpenItems = groupedProjects
            .flatMap(LocalProject::newOpenItems)
            .sortedByDescending(NewOpenItem::key)
            .distinctBy(NewOpenItem::key)

        // Installed entries win; uninstalled ones are returned only when no installed entry
        // exists.
        return allNewOpenItems.filterIsInstance<NewOpenItem.Installed>().ifEmpty { allNewOpenItems }
    }

    fun List<LocalProject>.setDefaultOpenItems(settings: SelfSettings): List<LocalProject> = map {
        // A non-empty default stored in settings overrides the one derived during merging.
        var latestOpenItem = settings.getDefaultOpenItem(it.path)
        if (latestOpenItem.isEmpty()) {
            latestOpenItem = it.defaultOpenItem
        }
        // A stored newOpen choice likewise overrides the merged default, which may be null.
        var selectedNewOpenItem = settings.projects[it.path]?.newOpen ?: it.defaultNewOpenItem
        it.copy(
            defaultOpenItem = latestOpenItem,
            defaultNewOpenItem = selectedNewOpenItem,
        )
    }

    fun List<LocalProject>.updateHidden(hidden: Map<String, Instant>, settingsManager: SettingsManager): List<LocalProject> {
        for (p in this) {
            val projectPath = p.path
            val hiddenDate = hidden[projectPath]
            // A project modified after it was hidden is un-hidden in settings; the list itself is
            // returned unchanged.
            if (hiddenDate != null && hiddenDate < p.lastModified) {
                settingsManager.settings.update { it.markProjectHidden(projectPath, false) }
            }
        }
        return this
    }

    fun List<LocalProject>.setupFavorites(favorites: Set<String>): List<LocalProject> = map {
        it.copy(isFavorite = favorites.contains(it.path))
    }

    /**
     * A path with no hide entry compares as DISTANT_PAST, so it is kept whenever lastModified is
     * later than that; a hidden project survives only if modified after its hide time.
     */
    fun List<LocalProject>.removeHidden(hidden: Map<String, Instant>): List<LocalProject> =
        filter { (hidden[it.path] ?: Instant.DISTANT_PAST) < it.lastModified }

    fun List<LocalProject>.addDominates(
        localItems: List<ApplicationManagerModelLocalEntry>,
        openItemManager: OpenItemManager
    ): List<LocalProject> {
        // Caches the dominating lookup per application type for this call only; each project's
        // type comes from its first open item.
        val dominated = mutableMapOf<ApplicationType, List<ApplicationManagerModelLocalEntry>>()
        return map {
            if (it.openItems.isEmpty()){
                return@map it
            }
            val applicationType = it.openItems.first().applicationType
            dominated.putIfAbsent(applicationType, ApplicationManagerImpl.findDominatingActivationItem(localItems, applicationType))
            val projectOpenItems = it.openItems
            val newOpenItems = mutableListOf<OpenItem>()
            dominated[applicationType]?.forEach { localDominating ->
                val newItem = openItemManager.getOpenItem(localDominating.localItem, localDominating.customName, it.lastModified)
                // An item counts as already present when one with the same build and application
                // type exists, so duplicates are not appended.
                if (projectOpenItems.none { i -> i.build == newItem.build && i.applicationType == newItem.applicationType }) {
                    newOpenItems.add(newItem)
                }
            }
            it.copy(openItems = projectOpenItems + newOpenItems)
        }
    }

    fun List<LocalProject>.addExistingGitVcs(): List<LocalProject> = map { project ->
        val vcsInfo = getExistingGitVcs(project)
        // NO_VCS leaves the project untouched; otherwise the found info is combined with the
        // project's existing vcsInfo.
        vcsInfo
            .takeIf { vcsInfo != VcsInfo.NO_VCS }
            ?.let { project.copy(vcsInfo = project.vcsInfo + vcsInfo) }
            ?: project
    }

    // Reads the url of the "origin" remote from .git/config; results are cached per config path.
    private fun getExistingGitVcs(project: LocalProject) = (File(project.path) / ".git" / "config").let { config ->
        vcsInfoCache.computeIfAbsent(config.absolutePath) {
            runCatching {
                if (config.exists()) {
                    var remoteOriginFound = false
                    buildList {
                        config.readLines().forEach { line ->
                            when {
                                // An indented origin header is still recognized because the line
                                // is trimmed first.
                                line.trimIndent().startsWith("[remote \"origin\"]") -> remoteOriginFound = true
                                // This reduces to: the line starts with "[" and is not the origin
                                // header, so any other unindented section header ends the origin
                                // section.
                                remoteOriginFound && !(!line.startsWith("[") || line.startsWith("[remote \"origin\"]")) -> remoteOriginFound = false
                                remoteOriginFound -> {
                                    val trimmedLine = line.split("[=\\s]+".toRegex()).filter(CharSequence::isNotEmpty)
                                    // Only the first collected url reaches the resulting VcsInfo.
                                    if (trimmedLine.size > 1 && trimmedLine[0] == "url") add(trimmedLine[1])
                                }

                                else -> Unit
                            }
                        }
                    }.let { if (it.isNotEmpty()) VcsInfo(url = it[0]) else VcsInfo.NO_VCS }
                } else {
                    VcsInfo.NO_VCS
                }
            }.recoverCatching { error ->
                Logger.info(error, "Failed to detect Git repository for ${project.path}: ${error.message}")
                // Read or parse errors are logged and become NO_VCS, so getOrThrow rethrows only
                // if this recovery block itself fails.
                VcsInfo.NO_VCS
            }.getOrThrow()
        }
    }
}

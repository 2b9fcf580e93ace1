/*
 * Keeps a merged, filtered list of projects gathered from several project sources and publishes it
 * as a state flow of model entries. Changes in any source's projects, in the dominating local
 * entries or in the projects settings all lead to updateProjects. It rebuilds the list through
 * filter and emits only when the result differs from the last one. filter runs a helper pipeline
 * driven by the favorite and hidden settings, then adds Space VCS info to non-Space projects. The
 * published state is also collected, debounced, by a ProjectsStateCollector.
 */
package com.jetbrains.toolbox.projects.manager

import com.jetbrains.toolbox.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.ProjectsHelper
import com.jetbrains.toolbox.ProjectsUpdateReason
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.SpaceVcsInfoProvider
import com.jetbrains.toolbox.deepEquals
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.fromProject
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * coroutineContext defaults to a SupervisorJob on the IO dispatcher, so one failing coroutine
 * launched in init does not cancel the others.
 */
class ProjectsManagerImpl(
  private val projectSources: List<ProjectSource>,
  private val settingsManager: SettingsManager,
  val statisticsManager: StatisticsManager,
  private val spaceVcsInfoProvider: SpaceVcsInfoProvider,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ProjectsManager, CoroutineScope {

  /**
   * Holds the last prepared list, which is both the baseline for change detection and the data
   * searched by getProjectByVcsInfo.
   */
  var projects: List<Project> = emptyList()
    private set
  private var dominatingItems: List<ApplicationManagerModelLocalEntry> = emptyList()
  private val _state = MutableStateFlow<List<ApplicationManagerModelProjectEntry>>(emptyList())
  override val state: StateFlow<List<ApplicationManagerModelProjectEntry>> = _state.asStateFlow()

  init {
    projectSources.forEach { projectSource ->
      launch {
        // collectLatest cancels an unfinished rebuild when the same source emits again; each
        // rebuild reads the current value of every source, not just the emitted list.
        projectSource.projects.collectLatest {
          updateProjects()
        }
      }
    }
    launch {
      // The collector only receives a list after state has stayed unchanged for 30 seconds, so a
      // burst of updates reaches it once.
      state.debounce(30_000).collect(ProjectsStateCollector(this@ProjectsManagerImpl))
    }
  }

  suspend fun setLocalDominatingItems(items: List<ApplicationManagerModelLocalEntry>) {
    // An entry is kept only if its activation has a non-empty dominates list; a null activation or
    // dominates fails the == true check.
    val newDominatingItems = items.filter { it.localItem.feedItem.activation?.dominates?.isNotEmpty() == true }
    if (!dominatingItems.deepEquals(newDominatingItems)) {
      dominatingItems = newDominatingItems
      Logger.info(strings[12] + ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
      updateProjects()
    }
  }

  suspend fun onSettingsChange(oldSettings: SelfSettings, newSettings: SelfSettings) {
    coroutineScope {
      // Only a change in the projects part of the settings triggers a rebuild.
      if (oldSettings.projects != newSettings.projects) {
        Logger.info(settingsChangeStrings[1] + ProjectsUpdateReason.PROJECTS_SETTINGS_CHANGED)
        updateProjects()
      }
    }
  }

  override suspend fun refresh() {
    projectSources.forEach {
      // A failing source is logged and skipped, so the remaining sources are still searched.
      try {
        it.forcedSearch()
      } catch (e: Throwable) {
        Logger.error(e, it.toString() + strings[4])
      }
    }
  }

  private suspend fun updateProjects() {
    val startTime = Instant.now()
    val originalProjects = projectSources.flatMap { it.projects.value }
    val preparedProjects = filter(originalProjects)
    // projects is reassigned before the entries are mapped, so state always mirrors it; the timing
    // log runs whether or not anything was emitted.
    if (!projects.deepEquals(preparedProjects)) {
      projects = preparedProjects
      val list = projects.map { it.fromProject() }.sorted()
      _state.emit(list)
    }
    val elapsed = ChronoUnit.MILLIS.between(startTime, Instant.now())
    Logger.info(strings[6] + elapsed + strings[7] + preparedProjects.size + strings[1])
  }

  suspend fun filter(unfilteredProjects: List<Project>): List<Project> {
    val favorites = settingsManager.settings.value.favoriteProjects
    val hidden = settingsManager.settings.value.hiddenProjects
    // Hidden entries are updated before they are removed, and the later steps work only on the
    // projects that remain.
    val filteredProjects = with(ProjectsHelper) {
      unfilteredProjects
        .mergeProjects()
        .updateHidden(hidden, settingsManager)
        .removeHidden(hidden)
        .setupFavorites(favorites)
        .setDefaultOpenItems(settingsManager.settings.value)
        .addDominates(dominatingItems)
        .addExistingGitVcs()
    }
    return mergeWithSpaceProjects(filteredProjects)
  }

  private suspend fun mergeWithSpaceProjects(filteredProjects: List<Project>): List<Project> {
    val spaceProjects = filteredProjects.filter { it.type == ProjectType.Space }
    val nonSpaceProjects = filteredProjects.filter { it.type != ProjectType.Space }
    // For each non-Space project, its remote URLs and all Space projects go to the provider, and
    // any returned infos are added to that project in place.
    nonSpaceProjects.forEach {
      val remoteUrls = it.vcsInfo.map { vcsInfo -> vcsInfo.getRemoteUrl() }
      val spaceInfos = spaceVcsInfoProvider.provideInfosIfExist(spaceProjects, remoteUrls)
      spaceInfos.forEach { vcsInfo -> it.addVcsItem(vcsInfo) }
    }
    // Non-Space projects come first in the result, followed by Space projects.
    return nonSpaceProjects + spaceProjects
  }

  fun getProjectByVcsInfo(vcsInfo: VcsInfo): Project? {
    val project = projects.firstOrNull { project -> project.vcsInfo.any { it.isSimilar(vcsInfo) } }
    return project
  }

  private companion object {
    private val MAIN_KEYS = intArrayOf(10, 94, 110, 24, 75, 73, 125)
    private val SETTINGS_CHANGE_KEYS = intArrayOf(104, 85, 89, 53, 91, 42, 12)

    val strings: Array<String?> = arrayOfNulls(13)
    val settingsChangeStrings: Array<String?> = arrayOfNulls(2)

    init {
      // The second call starts at the index returned by the first, so both fill one array in
      // sequence.
      val next = unpack("", 14, 42, 0x7d, MAIN_KEYS, strings, 0)
      unpack("", 20, 4, 0x7d, MAIN_KEYS, strings, next)
      unpack("", 47, 51, 0xc, SETTINGS_CHANGE_KEYS, settingsChangeStrings, 0)
    }

    // Splits a packed string into length-prefixed chunks, decodes each into target and returns the next free index.
    private fun unpack(
      packed: String,
      firstLength: Int,
      key: Int,
      mask: Int,
      keys: IntArray,
      target: Array<String?>,
      start: Int
    ): Int {
      // The first chunk uses firstLength; each later chunk is preceded by one character whose code
      // is its length. With firstLength 14, the first chunk spans 0 to 14, the character at 14
      // gives the next length L, and that chunk spans 15 to 15 + L.
      var index = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        target[index++] = decode(key, keys, toChars(packed.substring(position, position + length), mask))
        position += length
        if (position >= packed.length) {
          return index
        }
        length = packed[position].code
      }
    }

    private fun toChars(text: String, mask: Int): CharArray {
      val chars = text.toCharArray()
      // Only single-character chunks are XORed with mask as well.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor mask).toChar()
      }
      return chars
    }

    private fun decode(key: Int, keys: IntArray, chars: CharArray): String {
      for (i in chars.indices) {
        // Each character is XORed with key combined with keys cycling every 7, so index 9 uses
        // keys[2].
        chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}

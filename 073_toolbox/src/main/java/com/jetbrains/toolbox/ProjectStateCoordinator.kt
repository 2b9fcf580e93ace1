/*
 * Keeps a list of visible projects built from the items of several models and from stored
 * settings, and signals listeners when that list changes. Each model's change stream, each
 * settings change and each local entry change leads to reloadEntries. It flattens every model's
 * items and removes duplicate paths. It writes the hidden set back through the store, drops hidden
 * projects, then applies favorite flags and persisted state. The new list replaces projects and
 * triggers the updates flow only when its elements differ from the current ones.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.RepoSpec
import com.jetbrains.toolbox.serialization.ToolboxSettings
import org.tinylog.b.VX
import java.time.Instant
import java.time.temporal.ChronoUnit

class ProjectStateCoordinator(
  private val poolThread: List<ModelBase>,
  private val client: SettingsStore2,
  private var projects: List<AppEntry> = emptyList(),
  private var localEntries: List<InstalledItem> = emptyList(),
) {
  init {
    // Every model's change stream reruns the full rebuild, passing along that model's reason.
    poolThread.forEach { model ->
      model.changes.subscribe { reason -> reloadEntries(reason) }
    }
  }

  private val updates: MutableFlow<Unit> = MutableFlow()

  private suspend fun syncProjects(
    projects: List<AppEntry>,
    hiddenProjects: Map<String, Instant>,
  ) {
    client.update { settings -> settings.syncHidden(projects, hiddenProjects) }
  }

  private suspend fun buildVisibleProjects(
    sourceProjects: List<AppEntry>,
    favorites: Set<String>,
    hiddenProjects: Map<String, Instant>,
  ): List<AppEntry> {
    // distinctBy keeps the first entry for each path, so the earlier model in poolThread wins a
    // clash.
    val deduped = deduplicate(sourceProjects)
    syncProjects(deduped, hiddenProjects)

    // With an empty pinned list the merge returns just the processed list. markFavorites and
    // resolveProjects change state on the entry objects in place rather than copying them.
    val visible = mergeProjects(
      emptyList(),
      deduped.filterHidden(hiddenProjects).markFavorites(favorites)
        .resolveProjects()
    )
    rememberInfos(visible)
    return visible
  }

  private suspend fun reloadEntries(reason: UpdateReason) {
    val started = Instant.now()
    val sourceProjects = poolThread.flatMap { it.items }
    val filtered = buildVisibleProjects(
      sourceProjects,
      client.settings.flaggedProjectPaths,
      client.settings.projectTimestamps,
    )

    // The list is replaced and updates fire only when the rebuilt elements differ, so a reload
    // that changes nothing sends no signal.
    if (!projects.sameElements(filtered)) {
      projects = filtered
      updates.awaitHub()
    }

    // Logs the elapsed milliseconds, the visible count and the reason, joined with decoded text
    // pieces.
    VX.j.b(
      strings[9] + ChronoUnit.MILLIS.between(
        started,
        Instant.now()
      ) + strings[4] + filtered.size + strings[6] + reason
    )
  }

  fun startAll() {
    poolThread.forEach { model ->
      runCatching { model.refresh() }.onFailure {
        VX.j.d(it, "$model" + strings[1])
      }
    }
  }

  fun getProjects(): List<AppEntry> = projects

  /**
   * Returns the first project that has any matching info, scanning every project in order, or null
   * if none match.
   */
  fun findProjectByInfo(info: RepoSpec): AppEntry? {
    getProjects().forEach { project ->
      project.infos.forEach { item ->
        if (item.matches(info)) {
          return project
        }
      }
    }
    return null
  }

  suspend fun updateLocalEntries(items: List<InstalledItem>) {
    // Keeps only items whose launcher has a non-empty primary value; a null launcher or primary
    // drops the item.
    val filtered = items.filter { !it.descriptor.launcher?.primary.isNullOrEmpty() }
    if (!localEntries.sameElements(filtered)) {
      localEntries = filtered
      reloadEntries(UpdateReason.LOCAL_ENTRIES_CHANGED)
    }
  }

  fun getUpdates(): ReadOnlyFlow<Unit> = updates.asReadOnly()

  suspend fun onSettingsChanged(oldSettings: ToolboxSettings, newSettings: ToolboxSettings) {
    // A change to project settings takes precedence, so when the theme also changed there is a
    // single reload with the projects reason.
    if (oldSettings.projects != newSettings.projects) {
      reloadEntries(UpdateReason.PROJECTS_SETTINGS_CHANGED)
    } else if (oldSettings.windowState.theme != newSettings.windowState.theme) {
      reloadEntries(UpdateReason.THEME_CHANGED)
    }
  }

  private fun List<AppEntry>.resolveProjects(): List<AppEntry> {
    // markFavorites has already run, so a non-empty persisted entry replaces the state that holds
    // the favorite flag.
    forEach { project ->
      val persisted = client.settings.getProjectEntry(project.path)
      if (!persisted.isEmpty()) {
        project.state = persisted
      }
    }
    return this
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    /**
     * Shared by every instance and keyed by path; when a project has several infos, the last one
     * is kept.
     */
    private val infos = mutableMapOf<String, RepoSpec>()

    private fun deduplicate(projects: List<AppEntry>): List<AppEntry> =
      projects.distinctBy { it.path }

    private fun mergeProjects(pinned: List<AppEntry>, projects: List<AppEntry>): List<AppEntry> =
      pinned + projects

    private fun rememberInfos(projects: List<AppEntry>) {
      projects.forEach { project ->
        project.infos.forEach { infos[project.path] = it }
      }
    }

    private fun List<AppEntry>.filterHidden(hiddenProjects: Map<String, Instant>): List<AppEntry> =
      filter { hiddenProjects[it.path]?.toEpochMilli() != it.lastOpened }

    private fun List<AppEntry>.markFavorites(favorites: Set<String>): List<AppEntry> =
      onEach { it.state = it.state.withFavorite(favorites.contains(it.path)) }

    // Unpacks two tables of length-prefixed chunks; only the first chunk of each has a fixed length.
    private fun decodeStrings(): Array<String> {
      val decoded = ArrayList<String>(11)
      for ((packed, firstLength, key) in listOf(Triple("", 8, 99), Triple("", 27, 64))) {
        var start = 0
        var length = firstLength
        while (true) {
          decoded += decode(key, packed.substring(start, start + length))
          start += length
          if (start >= packed.length) break
          // Every chunk after the first is preceded by one char whose code gives its length; that
          // char is then skipped.
          length = packed[start].code
          start++
        }
      }
      return decoded.toTypedArray()
    }

    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      // A one-char chunk gets an extra xor before the per-position mask.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x13).toChar()
      }
      for (index in chars.indices) {
        // The mask repeats every seven positions, and each char is xored with key xor mask.
        val mask = when (index % 7) {
          0 -> 29
          1 -> 114
          2 -> 15
          3 -> 101
          4 -> 126
          5 -> 115
          else -> 19
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectSettings2
import com.jetbrains.toolbox.serialization.VcsRepository
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.tinylog.kotlin.Logger

class ProjectListManager(
  private val providers: List<ModelProvider2<out ToolboxItem>>,
  private val settingsManager: SettingsManager,
  projects: List<ToolboxItem> = emptyList(),
  private var localEntries: List<InstalledTool> = emptyList()
) {

  companion object {
    private val infoMap = mutableMapOf<String, VcsRepository>()
  }

  var projects: List<ToolboxItem> = projects
    private set

  init {
    providers.forEach {
      it.getFlow().subscribe(ProjectsLoadCoroutine(this, null))
    }
  }

  private val stateHolder = StateHolder<Unit>()

  /**
   * Each item's channel is looked up in the current settings snapshot, and its state is set in
   * place only when that lookup is non-empty. The same list instance is returned.
   */
  private fun validateProjects(projects: List<ToolboxItem>): List<ToolboxItem> {
    projects.forEach {
      val info = settingsManager.getSnapshot().getChannel(it.channel)
      if (info.isNotEmpty()) {
        it.setState(info)
      }
    }
    return projects
  }

  internal suspend fun updateHiddenProjects(projects: List<ToolboxItem>, hidden: Map<String, Instant>) {
    settingsManager.updateSettings(ExpiredItemsAction(projects, hidden))
  }

  internal suspend fun refreshProjects(
    projects: List<ToolboxItem>,
    favorites: Set<String>,
    hidden: Map<String, Instant>
  ): List<ToolboxItem> {
    // The order of these steps matters: the hidden map is updated from the full merged list before
    // hidden items are dropped. Favorites and channel state are then applied only to the items
    // that remain visible.
    val merged = Companion.mergeByName(projects)

    updateHiddenProjects(merged, hidden)

    val filteredHidden = Companion.filterHidden(merged, hidden)
    val markedFavorites = Companion.markFavorites(filteredHidden, favorites)
    val validated = validateProjects(markedFavorites)
    val attached = Companion.attachLocalItems(localEntries = emptyList(), items = validated)

    Companion.reloadAll(attached)

    return attached
  }



  val stateFlow: StateFlow<Unit> get() = stateHolder.getEmitter()

  /**
   * Rebuilds the list from every provider's items plus the favorites and hidden projects in the
   * settings snapshot. The elapsed milliseconds and the reason are logged.
   */
  private suspend fun notifyChanged(reason: Event) {
    val now = Instant.now()
    val items = providers.flatMap { it.getItems() }
    val favorites = settingsManager.getSnapshot().getFavorites()
    val hiddenProjects = settingsManager.getSnapshot().getHiddenProjects()

    val refreshed = refreshProjects(items, favorites, hiddenProjects)

    // The list is replaced and the state flow emits only when the result differs, so a refresh
    // that changes nothing does not wake subscribers.
    if (!FileUtils2.listsEqual(projects, refreshed)) {
      projects = refreshed
      stateHolder.emitUnit()
    }

    val delay = ChronoUnit.MILLIS.between(now, Instant.now())
    Logger.info("refresh [${delay}ms] count [${refreshed.size}] reason: $reason")
  }


  fun startProviders() {
    providers.forEach { provider ->
      try {
        provider.refresh()
      } catch (err: Throwable) {
        Logger.error(err, "$provider resolve error")
      }
    }
  }

  fun findProject(info: VcsRepository): ToolboxItem? {
    // Returns the first project with any entry matching the repository, or null when none does.
    return projects.firstOrNull { p ->
      p.entries.firstOrNull { e -> e.isSameRepository(info) } != null
    }
  }

  internal suspend fun updateLocalEntries(
    items: List<InstalledTool>
  ) {
    // A tool is kept only when its settings pair exists and has labels. A null pair fails the ==
    // true check.
    val newItems = items.filter { it.settings.getStringListPair()?.labels?.isNotEmpty() == true }
    if (!FileUtils2.listsEqual(localEntries, newItems)) {
      localEntries = newItems
      notifyChanged(Event.LOCAL_ENTRIES_CHANGED)
    }
  }


  internal suspend fun onSettingsChanged(
    oldSettings: ProjectSettings2,
    newSettings: ProjectSettings2
  ) {
    if (oldSettings.projects != newSettings.projects) {
      notifyChanged(Event.PROJECTS_SETTINGS_CHANGED)
      // Returning here avoids a second refresh when the theme changed as well.
      return
    }

    if (oldSettings.cacheSettings.theme != newSettings.cacheSettings.theme) {
      notifyChanged(Event.THEME_CHANGED)
    }
  }

}

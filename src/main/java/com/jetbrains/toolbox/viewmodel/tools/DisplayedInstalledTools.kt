package com.jetbrains.toolbox.viewmodel.tools

/**
 * The installed tools as the tools list shows them: still loading, failed to load, or the list.
 * The list is empty while loading and after a failure.
 */
sealed interface DisplayedInstalledTools {
  val tools: List<InstalledToolViewState>

  /** How many of the installed tools offer an update (the Tools tab's badge). */
  val updatesCount: Int get() = tools.count { it.updateItem != null }

  data object StillLoading : DisplayedInstalledTools {
    override val tools: List<InstalledToolViewState> get() = emptyList()
  }

  data object LoadFailed : DisplayedInstalledTools {
    override val tools: List<InstalledToolViewState> get() = emptyList()
  }

  data class Tools(override val tools: List<InstalledToolViewState>) : DisplayedInstalledTools
}

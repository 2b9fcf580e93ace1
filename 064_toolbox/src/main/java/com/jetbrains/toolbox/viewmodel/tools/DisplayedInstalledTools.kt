package com.jetbrains.toolbox.viewmodel.tools

/**
 * The installed tools as the tools list shows them: still loading, failed to load, or the list.
 * The list is empty while loading and after a failure.
 */
sealed interface DisplayedInstalledTools {
  val tools: List<InstalledToolViewState>

  data object StillLoading : DisplayedInstalledTools {
    override val tools: List<InstalledToolViewState> get() = emptyList()
  }

  data object LoadFailed : DisplayedInstalledTools {
    override val tools: List<InstalledToolViewState> get() = emptyList()
  }

  data class Tools(override val tools: List<InstalledToolViewState>) : DisplayedInstalledTools
}

package com.jetbrains.toolbox.viewmodel.mainmenu

/**
 * The actions of the main menu that need more than navigation.
 */
interface MainMenuViewModel {
  /**
   * Looks for updates of the app, the installed tools and the environments' tools now.
   */
  suspend fun checkForUpdates()
}

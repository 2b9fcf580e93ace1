package com.jetbrains.toolbox.api.remoteDev.ui

/**
 * The host's pages for the plugin's environments.
 */
interface EnvironmentUiPageManager {
  /**
   * Shows the list of the plugin's environments; with [scrollToLastEnvironment], scrolled to the
   * one added last.
   */
  fun showPluginEnvironmentsPage(scrollToLastEnvironment: Boolean = false)
}

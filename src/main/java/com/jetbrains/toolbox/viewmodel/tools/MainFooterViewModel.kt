package com.jetbrains.toolbox.viewmodel.tools

import kotlinx.coroutines.flow.StateFlow

/**
 * The main page's footer: the licence agreement a tool installation waits for.
 */
interface MainFooterViewModel {
  val state: StateFlow<MainFooterUiState>

  /** Shows the pending licence agreement; the installation goes on once it is accepted there. */
  fun acceptEua()

  /** Declines the pending licence agreement; the installation does not go on. */
  fun declineEua()
}

package com.jetbrains.toolbox.viewmodel.tools

/**
 * What the main page's footer shows: nothing, or the prompt to accept the licence agreement of a
 * tool that waits to be installed.
 */
sealed interface MainFooterUiState {
  data object Idle : MainFooterUiState

  data class AwaitingEua(val toolName: String) : MainFooterUiState
}

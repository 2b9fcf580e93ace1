/*
 * Lays out the window as a Material scaffold with a snackbar host, hosting the padded screen
 * content.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarHost
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.BlockingOverlay

@Composable
internal fun ToolboxWindowScaffold(scaffoldState: ScaffoldState, toolboxUi: ToolboxUi) {
  // Snackbars shown through scaffoldState.snackbarHostState appear in this host.
  Scaffold(
    scaffoldState = scaffoldState,
    snackbarHost = { hostState -> SnackbarHost(hostState) }
  ) {
    ToolboxWindowPaddedContent(toolboxUi)
  }
  BlockingOverlay()
}

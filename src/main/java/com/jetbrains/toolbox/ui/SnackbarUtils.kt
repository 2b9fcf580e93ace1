/*
 * Shows and dismisses snackbars from a shared provider in this window's snackbar host, subscribing
 * only while the window is focused and clearing the current snackbar on teardown.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ui.window.SnackbarItemsProvider
import com.jetbrains.toolbox.ui.window.WindowEntity
import com.jetbrains.toolbox.ui.window.WindowSnackbarPresenter

@Composable
fun SubscribeToSnackbarEvents(descriptor: WindowEntity, snackbarItemsProvider: SnackbarItemsProvider) {
  val snackbarHostState = LocalSnackbarHostState.current
  // Keyed on the host state, so a new presenter is built only when that host changes.
  val snackPresenter = remember(snackbarHostState) { WindowSnackbarPresenter(snackbarHostState) }
  val isFocused = descriptor.isFocused

  // Only the focused window receives snackbar events; refocusing re-subscribes
  DisposableEffect(isFocused) {
    val subscription = if (isFocused)
      snackbarItemsProvider.subscribe(
        SnackbarEventsConsumer(
          { snackPresenter.showSnackbar(it) },
          { snackPresenter.dismissSnackbar(it) }
        ))
    else null

    return@DisposableEffect onDispose {
      // Null when unfocused; this cleanup also runs on each focus change, so losing focus
      // dismisses the shown snackbar.
      subscription?.dispose()
      snackPresenter.dismissCurrentSnackbar()
    }
  }
}

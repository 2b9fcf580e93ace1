/*
 * Routes snackbar show and dismiss events from the provider to this window's snackbar host while
 * the window is focused, and tears this down when focus is lost or the composable leaves
 * composition.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.ui.window.SnackbarItemsProvider
import com.jetbrains.toolbox.ui.window.WindowSnackbarPresenter

import org.jetbrains.crystal.WindowDescriptor

@Composable
fun SubscribeToSnackbarEvents(
    descriptor: WindowDescriptor,
    snackbarItemsProvider: SnackbarItemsProvider,
) {
    val snackbarHostState = LocalSnackbarHostState.current
    // Keyed on the host state, so the presenter is rebuilt only when that host changes.
    val snackPresenter = remember(snackbarHostState) { WindowSnackbarPresenter(snackbarHostState) }
    // Keyed on focus, so each focus change disposes the previous effect before running it again.
    return DisposableEffect(descriptor.isFocused) {
        // Only the focused window receives snackbar events.
        val subscription = if (descriptor.isFocused) {
            snackbarItemsProvider.subscribe(
                SnackbarEventsConsumer(
                    { snackPresenter.showSnackbar(it) },
                    { snackPresenter.dismissSnackbar(it) }
                )
            )
        } else {
            null
        }
        onDispose {
            // Clears the shown snackbar before unsubscribing, so none stays visible after the
            // window loses focus.
            snackPresenter.dismissCurrentSnackbar()
            subscription?.unsubscribe()
        }
    }.let {}
}

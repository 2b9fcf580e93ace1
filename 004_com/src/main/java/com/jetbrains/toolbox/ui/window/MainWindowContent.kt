/*
 * Composes the main window's screen inside composition locals that supply the saveable-state
 * registry, the navigator and this window manager. While composed, it publishes the descriptor in
 * _windowDescriptorState and clears it on disposal. It also subscribes to snackbar events and runs
 * three coroutines that handle window events, persist window state and report settled size changes
 * to onWindowSizeChanged.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable

import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalMainWindowManager
import com.jetbrains.toolbox.ui.SubscribeToSnackbarEvents
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.MainWindowStateEntity
import com.jetbrains.toolbox.ui.rhizome.models.WindowState

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

import org.jetbrains.crystal.WindowDescriptor

@Composable
internal fun MainWindowManagerImpl.MainWindowContent(
    registry: SaveableStateRegistry,
    localNavigator: Navigator,
    screen: Screen,
    descriptor: WindowDescriptor,
) {
    // Callback that writes a given WindowState into MainWindowStateEntity through changeDatabase,
    // handed to saveWindowState below.
    val saveMainWindowState = changeDatabase { state: WindowState ->
        with(MainWindowStateEntity) { setState(state) }
    }

    // rememberSaveable keeps the navigator from the first composition, so a different
    // localNavigator passed on a later recomposition is not picked up.
    CompositionLocalProvider(
        LocalSaveableStateRegistry provides registry,
        LocalNavigator provides rememberSaveable { localNavigator },
        LocalMainWindowManager provides this
    ) {
        val safeArea = WindowInsets.safeDrawing.toSafeAreaPaddings()
        ScreenContent(safeArea, this@MainWindowContent, screen)
    }

    // A new descriptor first disposes the old effect, which sets the state to null, and then
    // stores the new descriptor.
    DisposableEffect(descriptor) {
        _windowDescriptorState.value = descriptor
        onDispose { _windowDescriptorState.value = null }
    }

    descriptor.SubscribeToSnackbarEvents(snackbarItemsProvider)

    // Keyed on Unit, these coroutines start once and are cancelled only when this content leaves
    // composition, so they keep the first descriptor.
    LaunchedEffect(Unit) { handleMainWindowEvents() }
    LaunchedEffect(Unit) { descriptor.saveWindowState(saveMainWindowState) }
    // For example, sizes A, B and C within 500 ms yield only C, and a resize that settles back on
    // C is not reported again.
    LaunchedEffect(Unit) {
        // Skip the initial size and react only to settled resizes
        snapshotFlow { descriptor.size }
            .drop(1)
            .debounce(500.milliseconds)
            .distinctUntilChanged()
            .collect { size -> onWindowSizeChanged(size) }
    }
}

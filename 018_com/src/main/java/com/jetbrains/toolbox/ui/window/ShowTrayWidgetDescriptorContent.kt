/*
 * Runs the tray widget content for a given window descriptor inside CompositionLocals. Screens
 * shown in the popup then read the supplied saveable-state registry and navigator rather than
 * those of the surrounding composition.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.WindowDescriptor

/**
 * Provides the composition content for a [org.jetbrains.crystal.WindowDescriptor] containing
 * the tray widget. Sets up CompositionLocals for navigation and state restoration.
 */
internal class ShowTrayWidgetDescriptorContent(
    private val localRegistry: SaveableStateRegistry,
    private val localNavigator: Navigator,
    private val trayWidget: TrayWidget,
    private val startScreen: Screen,
    private val trayLocation: Point
) {
    @Composable
    operator fun WindowDescriptor.invoke() {
        CompositionLocalProvider(
            LocalSaveableStateRegistry provides localRegistry,
            LocalNavigator provides localNavigator
        ) {
            // The receiver descriptor is passed as this@invoke. A new content object is built on
            // each recomposition, but it holds only constructor values, so effects keyed on the
            // descriptor are not restarted by that.
            ShowTrayWidgetContent(trayWidget, startScreen, this@invoke, trayLocation)()
        }
    }
}

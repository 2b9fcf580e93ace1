package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.navigation.NavigatorHolder
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.WindowDescriptor

/**
 * showMainWindow defaults to visible = false, so calling it without arguments leaves the window
 * hidden.
 */
interface MainWindowManager : NavigatorHolder, PersistableWindowProvider {

    /**
     * Shows the main window.
     *
     * @param initialScreen the screen to show
     * @param visible visibility of the window
     */
    fun showMainWindow(initialScreen: Screen? = null, visible: Boolean = false)

    override val windowDescriptorState: StateFlow<WindowDescriptor>
}

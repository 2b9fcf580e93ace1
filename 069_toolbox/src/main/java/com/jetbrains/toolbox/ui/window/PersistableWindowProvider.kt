package com.jetbrains.toolbox.ui.window

import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.WindowDescriptor

/**
 * Exposes a window by id, with its descriptor as a StateFlow so observers always read the current
 * value.
 */
interface PersistableWindowProvider {

    /**
     * Window id
     */
    val id: WindowID

    /**
     * State of the window descriptor.
     */
    val windowDescriptorState: StateFlow<WindowDescriptor>

    /**
     * Shows or hides the window.
     */
    fun showWindow(visible: Boolean)
}

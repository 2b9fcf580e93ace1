/*
 * Adapts a Compose WindowState and its FrameWindowScope to the WindowDescriptor interface. Size,
 * the minimized flag and position read and write the WindowState directly. Focus and bounds come
 * from states built around the AWT window. Visibility is a MutableState supplied by the caller, so
 * writes to isVisible reach whoever owns that state. close only invokes closeCallback.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import java.awt.Window

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.crystal.WindowDescriptor

internal class WindowDescriptorImpl(
    private val state: WindowState,
    private val scope: FrameWindowScope,
    visibilityState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    private val closeCallback: () -> Unit
) : WindowDescriptor {

    private val focusedState: MutableState<Boolean> = createFocusedState(scope.window) { scope.window.title }

    /**
     * The bounds start from the current position and size: a position of (100, 50) with a size of
     * 800×600 gives DpRect(100, 50, 900, 650).
     */
    private val boundsState: MutableState<DpRect> =
        createBoundsState(
            scope.window,
            DpRect(
                state.position.x,
                state.position.y,
                state.position.x + state.size.width,
                state.position.y + state.size.height
            ),
            coroutineScope
        ) { scope.window.title }

    private val isVisibleState: MutableState<Boolean> = visibilityState

    override var size: DpSize
        get() = state.size
        set(value) {
            state.size = value
        }

    override var isMinimized: Boolean
        get() = state.isMinimized
        set(value) {
            state.isMinimized = value
        }

    override var position: WindowPosition
        get() = state.position
        set(value) {
            state.position = value
        }

    // Expose the AWT/Swing window
    override val window: Window
        get() = scope.window

    override val isFocused get() = focusedState.value
    override var isVisible: Boolean
        get() = isVisibleState.value
        set(value) {
            isVisibleState.value = value
        }

    override var bounds: DpRect
        get() = boundsState.value
        set(value) {
            boundsState.value = value
        }

    /**
     * The main window manager calls this to bring an already visible window forward instead of
     * opening another one.
     */
    override fun toFront() {
        scope.window.toFront()
        scope.window.requestFocus()
    }

    override fun close() {
        closeCallback()
    }
}

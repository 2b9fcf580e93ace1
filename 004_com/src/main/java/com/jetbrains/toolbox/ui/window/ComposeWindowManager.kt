/*
 * Keeps the registry of open Compose windows and dialogs and reports whether any of them is on
 * screen. showWindow and showDialog build a WindowInfo, attach a native custom title bar when the
 * platform supports one, and hand it to addWindow. removeWindow and onWindowStateChange are called
 * as windows close or are minimized and restored. The window list and the minimized set are shared
 * state, and after each change the shown flag is recomputed and pushed into a StateFlow. On macOS
 * the dock icon is switched on when the first dock-icon window arrives and off when the last one
 * leaves.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.JBR
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.window.isCustomDecorationsSupported
import com.jetbrains.toolbox.macos.macosDockIconVisible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

class ComposeWindowManager {

    /**
     * Snapshot-backed, so composables that read windows recompose when a window is added or
     * removed; windows exposes the same list typed as read-only.
     */
    private val _windows: SnapshotStateList<WindowInfo> = mutableStateListOf()
    internal val windows: List<WindowInfo>
        get() = _windows

    /**
     * Holds the windows that onWindowStateChange reported as minimized; isAnyWindowShown counts a
     * visible window only while it is absent from this set.
     */
    private val minimizedWindows: MutableSet<WindowInfo> = mutableSetOf()

    fun showWindow(
        size: DpSize,
        growPolicy: WindowGrowPolicy? = null,
        minSize: DpSize = DpSize.Unspecified,
        position: WindowPosition = WindowPosition.PlatformDefault,
        placement: WindowPlacement = WindowPlacement.Floating,
        type: WindowType = WindowType.WINDOW,
        visible: Boolean = true,
        minimized: Boolean = false,
        title: String = "",
        undecorated: Boolean = false,
        resizable: Boolean = true,
        alwaysOnTop: Boolean = false,
        closeOnFocusLost: Boolean = false,
        titleBarHeight: Float = APP_FULL_WIDE_WINDOW_HEADER_DEFAULT_HEIGHT,
        exceptionHandler: WindowExceptionHandler? = null,
        content: @Composable (WindowDescriptor) -> Unit
    ) {
        Logger.info("Show window request. Window: $title, type: $type")
        // An undecorated window gets no custom title bar, and winDecorations is null when custom
        // decorations are unsupported, so customTitleBar is null in both cases.
        val decorations = if (!undecorated) winDecorations else null
        val customTitleBar = decorations?.createCustomTitleBar()?.also { it.height = titleBarHeight }
        val info = WindowInfo(
            type = type,
            size = size,
            growPolicy = growPolicy,
            minSize = minSize,
            position = position,
            placement = placement,
            visible = visible,
            minimized = minimized,
            title = title,
            undecorated = undecorated,
            resizable = resizable,
            alwaysOnTop = alwaysOnTop,
            closeOnFocusLost = closeOnFocusLost,
            windowHeaderBridge = customTitleBar,
            exceptionHandler = exceptionHandler,
            content = content
        )
        addWindow(info)
    }

    /**
     * Looked up once per manager; when it is null, no window of this manager gets a custom title
     * bar.
     */
    private val winDecorations = if (isCustomDecorationsSupported()) JBR.getWindowDecorations() else null

    fun showDialog(
        size: DpSize,
        growPolicy: WindowGrowPolicy? = null,
        minSize: DpSize = DpSize.Unspecified,
        position: WindowPosition = WindowPosition.PlatformDefault,
        visible: Boolean = true,
        title: String = "",
        undecorated: Boolean = false,
        resizable: Boolean = true,
        alwaysOnTop: Boolean = false,
        closeOnFocusLost: Boolean = false,
        exceptionHandler: WindowExceptionHandler? = null,
        content: @Composable (WindowDescriptor) -> Unit
    ) {
        // Dialogs reuse showWindow with type DIALOG and leave placement, minimized and
        // titleBarHeight at their defaults.
        showWindow(
            size = size,
            growPolicy = growPolicy,
            minSize = minSize,
            position = position,
            type = WindowType.DIALOG,
            visible = visible,
            title = title,
            undecorated = undecorated,
            resizable = resizable,
            alwaysOnTop = alwaysOnTop,
            closeOnFocusLost = closeOnFocusLost,
            exceptionHandler = exceptionHandler,
            content = content
        )
    }

    fun isAnyWindowShown(): Boolean {
        // True only if some window is both visible and not minimized; an empty list gives false.
        return _windows.any { it.visible && it !in minimizedWindows }
    }

    /**
     * Mirrors isAnyWindowShown. StateFlow drops updates equal to its current value, so collectors
     * see only the true/false transitions.
     */
    private val anyWindowShownStateFlow = MutableStateFlow(false)
    val isAnyWindowShownFlow: StateFlow<Boolean>
        get() = anyWindowShownStateFlow

    internal fun removeWindow(info: WindowInfo) {
        _windows.remove(info)
        minimizedWindows.remove(info)
        anyWindowShownStateFlow.update { isAnyWindowShown() }
        // Checked after removal: the dock icon is hidden only when the closed window wanted it and
        // no remaining window does.
        if (_windows.none { it.showDockIcon } && info.showDockIcon && OS.isMac()) {
            macosDockIconVisible(false)
        }
    }

    internal fun addWindow(info: WindowInfo) {
        // Checked before adding, so the icon is switched on only for the first window that wants
        // it and not again for later ones.
        if (_windows.none { it.showDockIcon } && info.showDockIcon && OS.isMac()) {
            macosDockIconVisible(true)
        }
        _windows.add(info)
        anyWindowShownStateFlow.update { isAnyWindowShown() }
    }

    /**
     * Records a minimize or restore so that the shown flag follows it; a repeated minimize or
     * restore leaves both the set and the flag unchanged.
     */
    internal fun onWindowStateChange(info: WindowInfo, minimized: Boolean) {
        Logger.debug("Window ${info.title} ${if (minimized) "minimized" else "restored"}")
        if (minimized) {
            minimizedWindows.add(info)
        } else {
            minimizedWindows.remove(info)
        }
        anyWindowShownStateFlow.update { isAnyWindowShown() }
    }
}

package com.jetbrains.app.desktop.compose.input

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.input.key.KeyEvent
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import org.jetbrains.crystal.hotkeys.KeyEventHandlerImpl
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler

/**
 * Receives a window's key events: first the preview pass, then the regular one. Each returns true
 * when the event was consumed.
 */
interface KeyEventHandler {
    fun onPreviewKeyEvent(event: KeyEvent): Boolean
    fun onKeyEvent(event: KeyEvent): Boolean
}

/**
 * The key handling of one window: the shortcuts registered through the kit's hotkey
 * subscriptions, run for the window's key events.
 */
class KeyboardRuntime(
    private val shortcuts: org.jetbrains.crystal.hotkeys.KeyEventHandler = KeyEventHandlerImpl()
) : KeyEventHandler, org.jetbrains.crystal.hotkeys.KeyEventHandler by shortcuts {
    override fun onPreviewKeyEvent(event: KeyEvent): Boolean = shortcuts.handlePreviewKeyEvent(event)
    override fun onKeyEvent(event: KeyEvent): Boolean = shortcuts.handleKeyEvent(event)
}

/**
 * The key handler of the enclosing window; the same local the kit's shortcut subscriptions read.
 */
val LocalKeyboardRuntime: ProvidableCompositionLocal<org.jetbrains.crystal.hotkeys.KeyEventHandler> = LocalKeyEventHandler

/** True when this event is [hotkey]'s key with exactly its modifiers. */
fun KeyEvent.matches(hotkey: Hotkey): Boolean = org.jetbrains.crystal.hotkeys.matches(this, hotkey)

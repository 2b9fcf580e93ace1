package org.jetbrains.crystal.hotkeys

import androidx.compose.ui.input.key.KeyEvent

interface KeyEventHandler {
    /**
     * Later additions take priority over earlier ones for the same hotkey and phase.
     */
    fun addShortcut(shortcut: Shortcut)

    /**
     * Pass the same instance that was added.
     */
    fun removeShortcut(shortcut: Shortcut)

    /**
     * Processors are consulted only by handleKeyEvent, after no regular-phase shortcut consumed
     * the event; preview handling never reaches them.
     */
    fun addUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean)

    fun removeUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean)

    /**
     * Handles preview key event.
     *
     * First, find the shortcut where [Hotkey.key] and [Hotkey.modifiers] are matching the [event],
     * and shortcut is observing preview phase ([Shortcut.isOnPreviewEvent]) with true value.
     * Then execute the matching shortcuts starting from the latest added one and stop once one of them consumes the event.
     *
     * Preview events are consumed only if at least one shortcut has handled it,
     * otherwise [event] will be ignored by [KeyEventHandler] and passed further.
     *
     * @return true if at least one shortcut has been executed and consumed the event
     */
    fun handlePreviewKeyEvent(event: KeyEvent): Boolean

    /**
     * Handles key event.
     *
     * First, find the shortcut where [Hotkey.key] and [Hotkey.modifiers] are matching the [event],
     * and shortcut is observing regular phase ([Shortcut.isOnPreviewEvent]) with false value.
     * Then execute the matching shortcuts starting from the latest added one and stop once one of them consumes the event.
     *
     * Regular events are consumed only if at least one shortcut has handled it,
     * otherwise updates with other processors in a chain until any of them consumes the event.
     *
     * @return true if at least one shortcut has been executed and consumed the event,
     * otherwise at least one of processors has consumed the event
     */
    fun handleKeyEvent(event: KeyEvent): Boolean
}

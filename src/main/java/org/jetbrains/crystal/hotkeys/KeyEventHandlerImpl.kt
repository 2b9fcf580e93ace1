/*
 * Keeps registered shortcuts and fallback processors, and routes key-down events to them. Each
 * dispatch tries matching shortcuts newest first and stops at the first action that returns true.
 * Regular events that no shortcut consumes go on to the fallback processors in the order they were
 * added. Preview events never reach those processors, and any event type other than key-down is
 * never consumed.
 */
package org.jetbrains.crystal.hotkeys

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

class KeyEventHandlerImpl : KeyEventHandler {
    private val shortcuts = mutableListOf<Shortcut>()
    private val unhandledEventsProcessors = mutableListOf<(KeyEvent) -> Boolean>()

    override fun addShortcut(shortcut: Shortcut) {
        // Inserting at index 0 gives a newer shortcut priority over an older one with the same
        // hotkey.
        shortcuts.add(0, shortcut)
    }

    override fun removeShortcut(shortcut: Shortcut) {
        shortcuts.remove(shortcut)
    }

    override fun addUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean) {
        unhandledEventsProcessors.add(processor)
    }

    override fun removeUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean) {
        unhandledEventsProcessors.remove(processor)
    }

    override fun handlePreviewKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) {
            return false
        }
        return iterateShortcuts { matches(event, it.hotkey) && it.isOnPreviewEvent }
    }

    override fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) {
            return false
        }
        // Regular-phase shortcuts get the event before the fallback processors do.
        if (iterateShortcuts { matches(event, it.hotkey) && !it.isOnPreviewEvent }) {
            return true
        }
        unhandledEventsProcessors.forEach {
            if (it.invoke(event)) {
                return true
            }
        }
        return false
    }

    private fun iterateShortcuts(predicate: (Shortcut) -> Boolean): Boolean {
        // The filter builds a new list, so an action that adds or removes shortcuts does not
        // disturb this loop.
        val appropriateShortcuts = shortcuts.filter(predicate)
        if (appropriateShortcuts.isEmpty()) {
            return false
        }

        appropriateShortcuts.forEach {
            if (it.action()) {
                return true
            }
        }
        return false
    }
}

/*
 * Lists the sources an event can come from, from mouse and keyboard to window focus.
 */
package org.jetbrains.crystal

enum class EventGenerator {
    Mouse, Keyboard, Hotkey, UserInput, WindowFocus
}

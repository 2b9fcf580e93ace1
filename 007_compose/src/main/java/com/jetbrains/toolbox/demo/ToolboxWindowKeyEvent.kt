/*
 * Turns a stored receiver into a key-event callback by casting it to
 * ToolboxWindow.ComposeApplicationWindow and returning its onKeyEvent result; any other receiver
 * type makes the cast throw.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.input.key.KeyEvent

internal class ToolboxWindowKeyEvent(private val receiver: Any) : (KeyEvent) -> Boolean {
    override operator fun invoke(event: KeyEvent): Boolean {
        return (receiver as ToolboxWindow.ComposeApplicationWindow).onKeyEvent(event)
    }
}

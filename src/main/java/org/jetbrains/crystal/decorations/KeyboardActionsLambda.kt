/*
 * Works as a key-event handler object that can be passed wherever a function from key event to
 * Boolean is expected. On key-down, Enter without Shift runs onEnter and Escape runs onEscape,
 * each after releasing any focus captured through the focus requester; the result is true only
 * when a callback ran.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

internal class KeyboardActionsLambda(
    private val onEnter: (() -> Unit)?,
    private val focusRequester: FocusRequester,
    private val onEscape: (() -> Unit)?,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type == KeyEventType.KeyDown) {
            when {
                // Keys are matched by native key code. Shift+Enter falls through unconsumed, and
                // so does plain Enter when onEnter is null.
                keyEvent.key.nativeKeyCode == Key.Enter.nativeKeyCode && !keyEvent.isShiftPressed -> {
                    if (onEnter != null) {
                        focusRequester.freeFocus()
                        onEnter.invoke()
                        return true
                    }
                }

                keyEvent.key.nativeKeyCode == Key.Escape.nativeKeyCode && onEscape != null -> {
                    focusRequester.freeFocus()
                    onEscape()
                    return true
                }
            }
        }

        // Key-up events, other keys and unhandled Enter end here and are reported as not consumed.
        return false
    }

}

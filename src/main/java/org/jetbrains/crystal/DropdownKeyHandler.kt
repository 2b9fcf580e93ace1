/*
 * Handles keys for a dropdown and is used as a plain (KeyEvent) -> Boolean. On key-down, Up and
 * Down move focus to the previous or next focusable element. On key-up, Escape calls handleClose.
 * It returns true only for these events, so all other events pass through.
 */
package org.jetbrains.crystal

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class DropdownKeyHandler(
    private val focusManager: FocusManager,
    private val handleClose: () -> Unit
) :  (KeyEvent) -> Boolean {

        override fun invoke(event: KeyEvent): Boolean {
            return when {
                event.type == KeyEventType.KeyDown -> {
                    when (event.key) {
                        Key.DirectionUp -> {
                            focusManager.moveFocus(FocusDirection.Previous)
                            true
                        }

                        Key.DirectionDown -> {
                            focusManager.moveFocus(FocusDirection.Next)
                            true
                        }

                        else -> false
                    }
                }

                // Escape is acted on at release, so an Escape key-down returns false and is left
                // to other handlers.
                event.type == KeyEventType.KeyUp -> {
                    when (event.key) {
                        Key.Escape -> {
                            handleClose()
                            true
                        }

                        else -> false
                    }
                }

                else -> false
            }
        }
}

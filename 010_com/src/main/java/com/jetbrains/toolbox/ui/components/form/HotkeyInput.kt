/*
 * Records a keyboard shortcut from the user's key presses and shows it in a form field.
 * HotkeyInput intercepts each key-down event and passes the native AWT event to convertToShortcut,
 * which builds a "+"-joined string of modifiers and key. That string is kept in local state and
 * reported through onValueChange. Before it is displayed, beautifyShortcut turns it into compact
 * symbols on macOS.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ui.LocalI18n

import java.awt.event.KeyEvent

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween

@Composable
fun HotkeyInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isErrorValue: Boolean = false
) {
    val i18n = LocalI18n.current
    // Keyed on value, so the local state resets whenever the caller passes a different shortcut.
    val state = remember(value) { mutableStateOf(value) }
    Field(
        Modifier.animateContentSize(animationSpec = defaultTween()),
        actions = {
            FastFadeInOut(value.isNotEmpty()) {
                // The click handler is remembered per onValueChange, so the button keeps the same
                // lambda across recompositions.
                LinkButton(i18n.tr("Remove"), remember(onValueChange) { { onValueChange("") } })
            }
        },
        content = {
            val beautifiedState = beautifyShortcut(state.value)
            val fieldValue = TextFieldValue(beautifiedState, TextRange(beautifiedState.length))
            Input(
                fieldValue,
                modifier = modifier
                    .onPreviewKeyEvent(
                        remember(state, onValueChange, value) {
                            // Every key press is recorded as the new shortcut instead of being typed
                            { event: androidx.compose.ui.input.key.KeyEvent ->
                                if (event.type == KeyEventType.KeyDown) {
                                    // The native event is read as an AWT KeyEvent, because
                                    // convertToShortcut relies on its modifier flags and key
                                    // codes.
                                    val shortcut = convertToShortcut(event.nativeKeyEvent as KeyEvent)
                                    state.value = shortcut
                                    // The caller is notified only when the recorded shortcut
                                    // differs from the value it last passed in.
                                    if (shortcut != value) {
                                        onValueChange(shortcut)
                                    }
                                }
                                // Returning true consumes every key event, key-up included, so the
                                // Input never receives typed text; its own onValueChange is a
                                // no-op.
                                true
                            }
                        }
                    ),
                onValueChange = {},
                enabled = enabled,
                readOnly = readOnly,
                label = label,
                isErrorValue = isErrorValue,
            )
        }
    )
}

/**
 * Modifiers are listed in a fixed platform-specific order, followed by the key name. For example,
 * Ctrl and Shift held with A on Windows give "Ctrl+Shift+A". A press of a modifier alone gives
 * only modifiers, such as "Ctrl".
 */
fun convertToShortcut(e: KeyEvent): String {
    val keys = mutableListOf<String>()

    if (OS.isMac()) {
        if (e.isControlDown) keys.add("Ctrl")
        if (e.isAltDown) keys.add("Alt")
        if (e.isShiftDown) keys.add("Shift")
        if (e.isMetaDown) keys.add("Win")
    } else {
        if (e.isControlDown) keys.add("Ctrl")
        if (e.isMetaDown) keys.add("Win")
        if (e.isShiftDown) keys.add("Shift")
        if (e.isAltDown) keys.add("Alt")
        if (e.isAltGraphDown) keys.add("AltGr")
    }
    // Keys with a defined character are named from their key code, non-character action keys use
    // the platform key text, and all other keys add nothing.
    if (e.keyChar != KeyEvent.CHAR_UNDEFINED) {
        val c = e.keyCode.toChar()
        val keyName = if (e.keyCode in KeyEvent.VK_NUMPAD0..KeyEvent.VK_DIVIDE) {
            // Keypad codes fall in the lowercase letter range, so they are named by the platform.
            KeyEvent.getKeyText(e.keyCode)
        } else if (c.isLetter()) {
            // For letters, VK_A through VK_Z equal the uppercase character codes, so this yields
            // "A" to "Z".
            c.uppercaseChar().toString()
        } else if (c == KeyEvent.VK_ESCAPE.toChar()) {
            "Escape"
        } else {
            c.toString()
        }
        keys.add(keyName)
    } else if (e.isActionKey) {
        keys.add(KeyEvent.getKeyText(e.keyCode))
    }

    return keys.joinToString(separator = "+")
}

@Composable
private fun beautifyShortcut(value: String): String {
    // An empty shortcut is returned unchanged, so the field shows nothing.
    if (value.isEmpty()) {
        return value
    }
    if (!OS.isMac()) {
        return value
    }
    // The "+" separators are removed first, and then each known key name is swapped for a single
    // symbol, so "Ctrl+Shift+A" becomes three adjacent characters.
    return value
        .replace("+", "")
        .replace("Win", "\u2318")
        .replace("Tab", "\u21E5")
        .replace("Shift", "\u21E7")
        .replace("CapsLock", "\u21EA")
        .replace("Ctrl", "\u2303")
        .replace("Alt", "\u2325")
        .replace("Backspace", "\u232B")
        .replace("Escape", "\u238B")
        .replace("Left", "\u2190")
        .replace("Up", "\u2191")
        .replace("Right", "\u2192")
        .replace("Down", "\u2193")
}

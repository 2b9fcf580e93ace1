/*
 * Captures a keyboard shortcut in a form field by reacting to key presses rather than text edits,
 * converting each Compose key event into a Hotkey of held modifiers plus the pressed key. The
 * composable keeps a local copy of the hotkey, reset whenever the caller passes a new value, and
 * shows it space-separated; each valid combination updates that copy and is reported through
 * onValueChange.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.HotkeySeparator
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.input.toInputKey

@Composable
fun HotkeyInput(
    value: Hotkey?,
    onValueChange: (Hotkey) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isErrorValue: Boolean = false,
) {
    val i18n = LocalI18n.current

    // Keyed on value, so a new value from the caller discards any locally captured hotkey, while
    // the local state lets the text update right after a key press.
    var hotkeyState by remember(value) { mutableStateOf(value) }

    Field(
        modifier = Modifier.animateContentSize(
            animationSpec = defaultTween()
        ),
        trailingContent = {
            FastFadeInOut(value != null) {
                // These actions fade in only while the caller's value is non-null, independent of
                // the local state.
                hotkeyInputActions(
                    i18n = i18n,
                    onValueChange = onValueChange,
                )
            }
        },
        content = {
            val text = Hotkey.format(hotkeyState, HotkeySeparator.Space)

            val cursorTextValue = TextFieldValue(
                text = text,
                selection = TextRange(text.length),
            )

            Input(
                value = cursorTextValue,
                readOnly = readOnly,
                enabled = enabled,
                isError = isErrorValue,
                label = label,
                onValueChange = { },
                // The text is not edited directly; pressed key combinations replace the hotkey
                modifier = modifier.onPreviewKeyEvent { keyEvent ->
                    val hotkey = Hotkey.fromComposeKeyEvent(keyEvent) ?: return@onPreviewKeyEvent false
                    hotkeyState = hotkey
                    onValueChange(hotkey)
                    // Returning true consumes the event so it is not also handled as typing;
                    // events that form no valid Hotkey return false and pass through.
                    true
                },
            )
        },
    )
}

fun Hotkey.Companion.fromComposeKeyEvent(keyEvent: KeyEvent): Hotkey? {
    // Modifiers are added in a fixed order, then the key: pressing Shift+Ctrl+K yields [Ctrl,
    // Shift, K].
    val hotkey = buildList {
        if (keyEvent.isCtrlPressed) {
            add(InputKey.Ctrl)
        }
        if (keyEvent.isMetaPressed) {
            add(InputKey.Meta)
        }
        if (keyEvent.isAltPressed) {
            add(InputKey.Alt)
        }
        if (keyEvent.isShiftPressed) {
            add(InputKey.Shift)
        }
        add(keyEvent.key.toInputKey())
    }

    // Any exception from the Hotkey constructor turns into null, which the field treats as an
    // unhandled key.
    return try {
        Hotkey(hotkey)
    } catch (e: Exception) {
        null
    }
}

package com.jetbrains.toolbox.ui.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import org.jetbrains.crystal.input.toInputKey
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.HotkeySeparator
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween

/**
 * A composable that accepts key input as a [Hotkey].  This behaves a lot like
 * the text field defined in [Input], but instead of editing the text and
 * returning updates after that we provide an interface to hit a set of keys and
 * convert this to a hotkey.
 *
 * @param value The current hotkey.
 * @param onValueChange The callback that is triggered when the input value changes.
 * @param modifier Modifier.
 * @param enabled Controls the enabled state of the composable.  When false, the composable
 * will not respond to user input, and it will appear visually disabled and disabled
 * to accessibility services.
 * @param readOnly Controls the editable state of the composable. When true, the text field
 * cannot be modified. Unlike [enabled], read-only composable still looks like regular text field.
 * @param label The optional label.
 * @param isErrorValue Whether to render the field as in the error state.
 */
@Composable
fun HotkeyInput(
    value: Hotkey?,
    onValueChange: (Hotkey?) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isErrorValue: Boolean = false,
) {
    val i18n = LocalI18n.current

    Field(
        modifier = Modifier.animateContentSize(defaultTween()),
        trailingAction = {
            FastFadeInOut(value != null) {
                Link(text = i18n.tr("Remove")) {
                    // The link is shown only while value is non-null.
                    onValueChange(null)
                }
            }
        },
    ) {
        HotkeyValueInput(
            value,
            onValueChange,
            modifier,
            enabled,
            readOnly,
            label,
            isError = isErrorValue,
        )
    }
}

/**
 * Wraps a simple version of the [Input] which has a key press detector that
 * converts one or more keys to a [Hotkey].
 */
@Composable
fun HotkeyValueInput(
    value: Hotkey?,
    onValueChange: (Hotkey?) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    // Keyed on value so that a new value from the caller replaces the local copy, while the local
    // copy shows a newly pressed hotkey at once, even before the caller passes it back.
    var currentHotkey by remember(value) { mutableStateOf(value) }
    val text = Hotkey.format(currentHotkey, separator = HotkeySeparator.Space)
    // The caret sits after the last character, so no text appears selected.
    val textField = TextFieldValue(text, selection = TextRange(text.length))
    val modifier =
        modifier.onPreviewKeyEvent(onPreviewKeyEvent = fun(keyEvent: KeyEvent): Boolean {
            if (keyEvent.type == KeyEventType.KeyDown) {
                // Only key-down builds a hotkey; a null result leaves the previous hotkey shown
                // and reports nothing.
                val newHotkey = Hotkey.fromComposeKeyEvent(keyEvent)
                if (newHotkey != null) {
                    currentHotkey = newHotkey
                    onValueChange(newHotkey)
                }
            }

            // Returning true consumes every key event, including key-up and combinations that
            // yield no hotkey, so the wrapped Input never receives typed characters and the text
            // changes only through currentHotkey.
            return true
        })

    // Edits from the text field are dropped; the shown text always comes from currentHotkey.
    Input(
        textField,
        modifier,
        onValueChange = remember { fun(it: TextFieldValue) { /* noop */ } },
        enabled,
        readOnly,
        label,
        placeholder,
        isError,
        trailingContent = trailingContent
    )
}

/**
 * Extension to convert a Compose [KeyEvent] into a [Hotkey].
 */
public fun Hotkey.Companion.fromComposeKeyEvent(keyEvent: KeyEvent): Hotkey? {
    val modifiers = mutableListOf<InputKey>()
    if (keyEvent.isCtrlPressed) {
        modifiers += InputKey.Ctrl
    }

    if (keyEvent.isMetaPressed) {
        modifiers += InputKey.Meta
    }

    if (keyEvent.isAltPressed) {
        modifiers += InputKey.Alt
    }

    if (keyEvent.isShiftPressed) {
        modifiers += InputKey.Shift
    }

    // The pressed key always comes last, after the modifiers in the order ctrl, meta, alt, shift.
    modifiers += keyEvent.key.toInputKey()

    // Any exception from the Hotkey constructor means the key list was rejected and is reported as
    // null.
    return try {
        Hotkey(modifiers)
    } catch (_: Exception) {
        null
    }
}

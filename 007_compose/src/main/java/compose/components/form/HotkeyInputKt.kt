/*
 * Records a keyboard shortcut from raw key events on a text input, not from typed text.
 * HotkeyInput keeps a local preview of the keys currently held and shows it through
 * beautifyShortcut. It reports a combination upward only when a key press includes a non-modifier
 * key. convertToShortcut turns each native event into modifier tokens followed by the key, and a
 * link under the field clears the stored value.
 */
package compose.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.Input
import java.awt.event.KeyEvent

/**
 * Every key event on the input is consumed and the Input's own onValueChange does nothing, so the
 * caller's value changes only through a committed press or the clear link.
 */
@Composable
fun HotkeyInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isErrorValue: Boolean = false,
) {
    val i18n = LocalI18n.current
    // Keyed on value, so the preview resets to the committed shortcut whenever the caller passes a
    // new value.
    var cachedHotkey by remember(value) { mutableStateOf(value) }

    Field(
        modifier = Modifier
            .animateContentSize(defaultTween()),
        descriptionComponent = {
            FadeInOut(
                show = value.isNotEmpty(),
            ) {
                // Shown only while a shortcut is set; the link reports an empty string to clear
                // it.
                DescriptionEntry(
                    text = {
                        LinkButton(i18n.tr(""), { onValueChange("") })
                    },
                )
            }
        },
        inputComponent = {
            val annotatedValue = beautifyShortcut(value = cachedHotkey)
            val textFieldValue = TextFieldValue(
                text = annotatedValue,
                selection = TextRange(annotatedValue.length),
            )

            Input(
                value = textFieldValue,
                onValueChange = {},
                enabled = enabled,
                readOnly = readOnly,
                label = label,
                modifier = modifier
                    .onPreviewKeyEvent { keyEvent ->
                        val e = keyEvent.nativeKeyEvent
                        // Updated on both presses and releases, so holding modifiers alone shows
                        // them live before a key completes the shortcut.
                        cachedHotkey = e.convertToShortcut()

                        if (e.id == KeyEvent.KEY_PRESSED) {
                            // Only presses with an action key or a defined character commit;
                            // pressing just Ctrl or Shift changes the preview but never calls
                            // onValueChange.
                            if (e.isActionKey || e.keyChar != KeyEvent.CHAR_UNDEFINED) {
                                onValueChange(cachedHotkey)
                            }
                        }
                        // When the event yields no tokens, such as after the last key is released,
                        // the preview falls back to the committed value.
                        if (cachedHotkey.isEmpty()) {
                            cachedHotkey = value
                        }

                        // Every key event is consumed, so the text is only changed through the shortcut state
                        true
                    },
                isError = isErrorValue,
            )
        },
    )
}

/**
 * Tokens are appended in a fixed order, modifiers first, and joined with no separator, so the same
 * key combination always gives the same string.
 */
fun KeyEvent.convertToShortcut(): String {
    val keys = mutableListOf<String>()

    // The modifier order differs by platform, and only the non-Mac branch checks AltGraph.
    if (OS.isMac()) {
        if (this.isControlDown) {
            keys.add("")
        }
        if (this.isAltDown) {
            keys.add("")
        }
        if (this.isShiftDown) {
            keys.add("")
        }
        if (this.isMetaDown) {
            keys.add("")
        }
    } else {
        if (this.isControlDown) {
            keys.add("")
        }
        if (this.isMetaDown) {
            keys.add("")
        }
        if (this.isShiftDown) {
            keys.add("")
        }
        if (this.isAltDown) {
            keys.add("")
        }
        if (this.isAltGraphDown) {
            keys.add("")
        }
    }

    if (this.keyChar != KeyEvent.CHAR_UNDEFINED) {
        // Uses the virtual key code rather than keyChar, so the key's name does not depend on
        // Shift; letters are upper-cased.
        keys.add(this.keyCode.toChar().let { c ->
            if (Character.isLetter(c)) Character.toUpperCase(c)
            else when (c) {
                // This code gets its own token instead of being added as a raw character.
                Char(0x1b) -> ""
                else -> c
            }
        }.toString())
    }

    // Action keys such as arrows or function keys have no character, so their name comes from
    // AWT's key text.
    if (this.isActionKey) {
        keys.add(KeyEvent.getKeyText(this.keyCode))
    }

    return keys.joinToString("")
}

@Composable
private fun beautifyShortcut(value: String): String {
    // Empty input returns at once, so a cleared field stays empty.
    if (value.isEmpty()) return value

    return if (OS.isMac()) {
        // The replacements run in sequence, each on the previous result, so a later pattern can
        // match text an earlier one produced, and reordering them can change the output.
        value.replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        ).replace(
            oldValue = "",
            newValue = "",
        )
    } else {
        // Other platforms show the stored string unchanged.
        value
    }
}

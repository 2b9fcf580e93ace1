/*
 * Renders an editable path field whose edits are held locally until the user confirms them. The
 * composable keeps the text in a TextFieldValue state and compares its sanitized form with the
 * sanitized incoming path. While the two differ, Apply and Cancel buttons replace the optional
 * file-picker link. Apply, or Enter, passes the sanitized text to onValueChange and writes back
 * the path that callback returns, while Cancel, or Escape, restores the incoming path. The
 * optional validator checks the sanitized text on each recomposition and drives both the error
 * styling and a fading error message.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.theme.CrystalPalette
import java.awt.Dialog
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit

@Composable
fun PathInput(
    path: String,
    onValueChange: (String) -> String,
    filePickerLabel: String?,
    inputModifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    description: String? = null,
    validate: ((String) -> String?)? = null
) {
    val i18n = LocalI18n.current

    // The state is rebuilt whenever the caller passes a different path, which discards any
    // unapplied edit and places the cursor after the last character.
    val pathState = remember(path) { mutableStateOf(TextFieldValue(path, selection = TextRange(path.length))) }
    // Holds the most recent non-null error, so the message still shows its text while it fades out
    // after validation passes.
    val lastValidationErrorState = remember { mutableStateOf<String?>(null) }
    val sanitizedPathState = sanitizePath(pathState.value.text)

    // Both sides are sanitized, so edits that only add trailing slashes or spaces do not count as
    // changes. With path "/opt/app", typing "/opt/app/ " leaves pathChanged false and the buttons
    // hidden.
    val pathChanged = sanitizePath(path) != sanitizedPathState
    // A null result means the text is valid, and a non-null string serves as both the error flag
    // and the message shown.
    val validationErrorState = validate?.invoke(sanitizedPathState)
    if (validationErrorState != null) lastValidationErrorState.value = validationErrorState

    Field(
        description = {
            FastFadeInOut(
                validationErrorState != null,
                enter = fastVerticalExpandTransition,
                exit = fastVerticalShrinkTransition
            ) {
                validationErrorMessage(
                    errorText = lastValidationErrorState.value
                )
            }
            description?.let { Text(it) }
            if (enabled) {
                // The picker link and the button row swap inside the same box, and the size
                // animation smooths the height change between them. Neither appears while the
                // field is disabled.
                Box(Modifier.fillMaxWidth().animateContentSize(animationSpec = fastTween())) {

                    if (filePickerLabel != null) {
                        FastFadeInOut(
                            !pathChanged
                        ) {
                            filePickerLabelMessage(
                                filePickerLabel = filePickerLabel,
                                pathState = pathState,
                                path = path
                            )
                        }
                    }

                    FastFadeInOut(
                        pathChanged
                    ) {
                        Row {
                            val applyButonName = i18n.tr("Apply")
                            // The field takes the value returned by onValueChange rather than the
                            // typed text, so the callback can normalise or replace the path before
                            // it is shown.
                            Button(applyButonName, onClick = {
                                val setPath = onValueChange(sanitizedPathState)
                                setNewPath(pathState, setPath)
                            }, primary = true)
                            Spacer(Modifier.width(1.unit))
                            val cancelButonName = i18n.tr("Cancel")
                            // Cancel restores the incoming path exactly as given, without
                            // sanitizing it.
                            Button(cancelButonName, onClick = {
                                setNewPath(pathState, path)
                            })
                        }
                    }
                }
            }
        }
    ) {
        Input(value = pathState.value,
            modifier = inputModifier.fillMaxWidth().onPreviewKeyEvent { event ->
                // Enter applies the edited path, Escape restores the original one
                if (pathChanged && event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        Key.Enter -> {
                            setNewPath(pathState, onValueChange(sanitizedPathState))
                            // Returning true consumes the key, so the Input does not also handle
                            // it.
                            true
                        }
                        Key.Escape -> {
                            setNewPath(pathState, path)
                            true
                        }
                        else -> false
                    }
                } else {
                    // With no pending edit, or on key-up, keys pass through to the Input
                    // unchanged.
                    false
                }
            },
            onValueChange = { newValue: TextFieldValue -> pathState.value = newValue },
            enabled = enabled,
            readOnly = readOnly,
            label = label,
            placeholder = placeholder,
            isError = validationErrorState != null
        )
    }
}



/**
 * Strips leading whitespace and any trailing slashes, backslashes, newlines and spaces. For
 * example, "  C:\\tools\\ \n" becomes "C:\\tools", and "/" becomes an empty string.
 */
private fun sanitizePath(newValue: String) = newValue.trimStart().trimEnd('/', '\\', '\n', ' ')

/**
 * Set a new value on the pathState and move the cursor to the end of the line
 */
private fun setNewPath(
    pathState: MutableState<TextFieldValue>,
    newPath: String
) {
    pathState.value = pathState.value.copy(text = newPath, selection = TextRange(newPath.length))
}

@Composable
private fun validationErrorMessage(errorText: String?) {
    // A null error renders as empty text.
    Text(errorText.orEmpty(), color = CrystalPalette.Statuses.redText.current)
}

/**
 * A link that opens the window's file dialog at [path]; a chosen file's path goes into the field as an unapplied edit.
 */
@Composable
private fun filePickerLabelMessage(filePickerLabel: String, pathState: MutableState<TextFieldValue>, path: String) {
    val window = LocalWindowDescriptor.current.window
    // An AWT FileDialog needs a Dialog or Frame owner, and any other window gives it a null Frame
    // owner. The dialog is modal, so the lines after isVisible run only once it closes, and file
    // is null when the user cancels.
    LinkButton(filePickerLabel, onClick = {
        val dialog = if (window is Dialog) FileDialog(window) else FileDialog(window as? Frame)
        dialog.file = path
        dialog.isVisible = true
        dialog.file?.let { setNewPath(pathState, File(dialog.directory, it).absolutePath) }
    })
}

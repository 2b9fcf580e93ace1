/*
 * Renders an editable path field whose edits stay local until the user confirms them. Typed text
 * lives in a remembered TextFieldValue keyed on the incoming path. Its sanitized form is compared
 * with the sanitized incoming path to choose between the file picker label and an Apply/Cancel
 * row. Each new sanitized text reruns the optional suspend validation, whose message takes
 * precedence over errorText. Apply (button or Enter) hands the sanitized text to onValueChange and
 * shows whatever string it returns, while Cancel or Escape restores the incoming path.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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
    paddings: PaddingValues = DefaultFieldPaddings,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    applyText: String = LocalI18n.current.tr("Apply"),
    cancelText: String = LocalI18n.current.tr("Cancel"),
    placeholder: String? = null,
    description: String? = null,
    errorText: String? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    validate: (suspend (String) -> String?)? = null
) {
    // Keyed on path, so a new path from the caller drops any unapplied edit; the caret starts at
    // the end of the text.
    val pathState = remember(path) { mutableStateOf(TextFieldValue(path, TextRange(path.length))) }

    // Not keyed on path, so a validation message outlives path changes until the next validation
    // run overwrites it.
    val lastValidationErrorState = remember { mutableStateOf<String?>(null) }
    val actualError = lastValidationErrorState.value ?: errorText

    val sanitizedPathState = pathState.value.text.sanitizePath()
    // Trailing separators and surrounding spaces don't count as edits: for path "/a/b", typing "
    // /a/b/ " still gives pathChanged false.
    val pathChanged = path.sanitizePath() != sanitizedPathState

    // Restarts on every distinct sanitized text and cancels a run still in progress; with no
    // validator it writes null, which clears any earlier message.
    LaunchedEffect(sanitizedPathState) {
        lastValidationErrorState.value = validate?.invoke(sanitizedPathState)
    }

    Field(
        paddings = paddings,
        trailingAction = trailingAction,
        error = {
            FastFadeInOut(
                actualError != null,
                enter = fastVerticalExpandTransition,
                exit = fastVerticalShrinkTransition
            ) { PathInputErrorContent(actualError) }
            description?.let { Text(it) }

            if (enabled) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .animateContentSize(animationSpec = fastTween()),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The label shows only while no edit is pending, alternating with the
                    // Apply/Cancel row below.
                    if (filePickerLabel != null) {
                        FastFadeInOut(!pathChanged) { PathInputFilePickerLabel(filePickerLabel, path, pathState) }
                    }

                    FastFadeInOut(pathChanged) {
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Button(text = applyText, isPrimary = true) {
                                // The caller's return value, not the typed text, becomes the field
                                // content, so the caller can normalise or replace what was
                                // applied.
                                pathState.setNewPath(onValueChange(sanitizedPathState))
                            }
                            Spacer(modifier = Modifier.width(1.unit))
                            Button(text = cancelText) {
                                // Restores the incoming path exactly as given, unsanitized.
                                pathState.setNewPath(path)
                            }
                        }
                    }
                }
            }
        },
        content = {
            Input(
                modifier = inputModifier
                    .fillMaxWidth()
                    .onPreviewKeyEvent { event ->
                        // Enter applies and Escape reverts a pending path change
                        if (pathChanged && event.type == KeyEventType.KeyDown) {
                            // Returning true consumes the key so the Input never sees it; only
                            // KeyDown events with a pending change are handled, and every other
                            // key passes through.
                            when (event.key) {
                                Key.Enter -> {
                                    pathState.setNewPath(onValueChange(sanitizedPathState))
                                    true
                                }
                                Key.Escape -> {
                                    pathState.setNewPath(path)
                                    true
                                }
                                else -> false
                            }
                        } else {
                            false
                        }
                    },
                value = pathState.value,
                onValueChange = { pathState.value = it },
                enabled = enabled,
                readOnly = readOnly,
                label = label,
                placeholder = placeholder,
                isError = actualError != null,
            )
        }
    )
}

private fun String.sanitizePath(): String {
    // Leading whitespace of any kind is removed, but only '/', '\\', newline and space are removed
    // from the end, in any mix. For example, "  C:\dir\ \n" becomes "C:\dir", while a trailing tab
    // stays.
    return trimStart().trimEnd('/', '\\', '\n', ' ')
}

internal fun MutableState<TextFieldValue>.setNewPath(newPath: String) {
    // Collapses the selection to the end of the new text so the caret sits after it; the other
    // TextFieldValue fields are carried over by copy.
    value = value.copy(text = newPath, selection = TextRange(newPath.length))
}

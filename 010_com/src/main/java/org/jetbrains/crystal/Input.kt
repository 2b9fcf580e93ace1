/*
 * Provides a single-line text input in two layers: a lower Input that draws a BasicTextField with
 * an underline, a floating label, a placeholder and optional trailing content, and an upper Input
 * that reports the user's edits. The upper Input keeps its own edited copy of the caller's value.
 * It fires onInput on each edit, either at once or after a debounce taken by default from
 * LocalOnInputEventDelay. It fires onChange when focus leaves the field or when an unmodified
 * Enter is pressed. Both callbacks fire only when the edited value differs from the value the
 * caller passed in.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit

/**
 * Default debounce in milliseconds for onInput in the callback-based Input. A value of 0 makes
 * onInput fire on every edit without any delay.
 */
val LocalOnInputEventDelay: ProvidableCompositionLocal<Long> = compositionLocalOf { 0L }

/**
 * Wraps the lower Input and holds edits in local state, turning them into onInput and onChange
 * events. The caller's value serves as the baseline for comparison and as the point the local
 * state resets to.
 */
@Composable
fun Input(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onInputEventDelay: Long = LocalOnInputEventDelay.current,
    onInput: ((TextFieldValue) -> Unit)? = null,
    onChange: ((TextFieldValue) -> Unit)? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingContent: (@Composable () -> Unit)? = null
) {
    // A negative delay fails composition with IllegalArgumentException instead of being passed on
    // to delay().
    require(onInputEventDelay >= 0) {
        "inputEventDelay must be non-negative"
    }

    // The lambda below is remembered only once, so it reads the callback through
    // rememberUpdatedState and calls the latest onInput, not the one from the first composition.
    val onInputState = rememberUpdatedState(onInput)
    val fireOnInputEvent: (oldValue: TextFieldValue, newValue: TextFieldValue) -> Unit = remember {
        { oldValue, newValue ->
            if (oldValue != newValue) {
                onInputState.value?.invoke(newValue)
            }
        }
    }

    // Uses the same pattern as onInput, so the remembered onChange lambda always invokes the
    // current callback.
    val onChangeState = rememberUpdatedState(onChange)
    val fireOnChangeEvent: (oldValue: TextFieldValue, newValue: TextFieldValue) -> Unit = remember {
        { oldValue, newValue ->
            if (oldValue != newValue) {
                onChangeState.value?.invoke(newValue)
            }
        }
    }

    val localScope = rememberCoroutineScope()
    // Holds the pending debounced onInput coroutine, so that a newer edit or an Enter press can
    // cancel it.
    var job by remember { mutableStateOf<Job?>(null) }

    // Local copy of what the user typed. It resets to the caller's value only when value.text
    // changes, so a new value with the same text but a different selection keeps the local
    // selection.
    var textFieldValueState by remember(value.text) { mutableStateOf(value) }

    val inputModifier = modifier
        .onFocusChanged {
            // Losing focus commits the edit: onChange receives the local value if it differs from
            // the caller's value.
            if (!it.hasFocus) {
                fireOnChangeEvent(value, textFieldValueState)
            }
        }
        .onKeyEvent {
            // Only the key-down of Enter with no Alt, Ctrl, Meta or Shift counts. Shift+Enter and
            // the Enter key-up pass through unconsumed.
            val result = it.key == Key.Enter
                    && it.type == KeyEventType.KeyDown
                    && !it.isAltPressed
                    && !it.isCtrlPressed
                    && !it.isMetaPressed
                    && !it.isShiftPressed

            if (result) {
                fireOnChangeEvent(value, textFieldValueState)

                // Cancelling the pending debounce before firing onInput directly reports the edit
                // now and stops a second report of the same value when the delay ends.
                job?.cancel()
                fireOnInputEvent(value, textFieldValueState)
            }

            // Returning true consumes the matching Enter key-down.
            result
        }

    Input(
        value = textFieldValueState,
        modifier = inputModifier,
        onValueChange = {
            textFieldValueState = it

            if (onInputEventDelay == 0L) {
                fireOnInputEvent(value, it)
            } else {
                job?.cancel()
                // Debounce: each edit cancels the previous job and starts a new one. With a 300 ms
                // delay and keystrokes 100 ms apart, only the last keystroke's value reaches
                // onInput, 300 ms after that keystroke.
                job = localScope.launch {
                    delay(onInputEventDelay)
                    // The comparison uses the caller's value as this coroutine captured it at the
                    // time of the edit.
                    fireOnInputEvent(value, it)
                }
            }
        },
        enabled = enabled,
        readOnly = readOnly,
        label = label,
        placeholder = placeholder,
        isError = isError,
        textStyle = textStyle,
        visualTransformation = visualTransformation,
        trailingContent = trailingContent
    )
}

/**
 * Renders the field itself. It shows value exactly as given and sends every distinct edit to
 * onValueChange, so the caller owns the state.
 */
@Composable
fun Input(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onValueChange: (TextFieldValue) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingContent: (@Composable () -> Unit)? = null
) {
    val fontSize = textStyle.fontSize.value
    // The font size number is reused as dp for spacing, and this offset is a fraction of it:
    // fontSize 12 gives 12 / 2.4 = 5.
    val animatedPlaceholderOffset = fontSize / 2.4f

    val interactionSource = remember { MutableInteractionSource() }

    val colors = TextFieldDefaults.textFieldColors(
        textColor = MaterialTheme.colors.onSurface,
        unfocusedIndicatorColor = BORDER_COLOR.current,
        placeholderColor = INPUT_PLACEHOLDER_COLOR.current
    )
    // The text, label and placeholder colors fade between states with fastTween. The indicator
    // color, which the cursor also uses, switches at once.
    val textColor by animateColorAsState(colors.textColor(enabled).value, fastTween())
    val labelColor by animateColorAsState(colors.labelColor(enabled, isError, interactionSource).value, fastTween())
    val placeholderColor by animateColorAsState(colors.placeholderColor(enabled).value, fastTween())
    val indicatorColor by colors.indicatorColor(enabled, isError, interactionSource)

    val cursorColor = indicatorColor

    val isFocused = interactionSource.collectIsFocusedAsState().value

    val indicatorWidth = if (isFocused) 2.dp else 1.dp
    val contentTextStyle = textStyle.copy(color = textColor)

    BasicTextField(
        modifier = modifier
            .pointerHoverIcon(PointerIcon.Text)
            .padding(vertical = 2.dp)
            .drawBehind {
                // The stroke is centred on y = height + width / 2, so it runs from the bottom edge
                // downward by its width, inside the 2 dp bottom padding applied just before. When
                // focused, at 2 dp, it fills that padding exactly.
                drawLine(
                    color = indicatorColor,
                    start = Offset(0f, size.height + indicatorWidth.toPx() / 2),
                    end = Offset(size.width, size.height + indicatorWidth.toPx() / 2),
                    strokeWidth = indicatorWidth.toPx()
                )
            }
            .sizeIn(
                minWidth = TextFieldDefaults.MinWidth,
                minHeight = computeInputHeight(
                    textStyle = textStyle,
                    label = label,
                    animatedPlaceholderOffset = animatedPlaceholderOffset
                )
            ),
        value = value,
        onValueChange = {
            if (value == it) {
                // Drops callbacks whose value equals the current one, so onValueChange sees only
                // real changes to text, selection or composition.
                return@BasicTextField
            }

            onValueChange(it)
        },
        enabled = enabled,
        readOnly = readOnly,
        textStyle = contentTextStyle,
        singleLine = true,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(cursorColor),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier.padding(bottom = animatedPlaceholderOffset.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // A weight with fill = false lets the text area use at most the space that
                // trailing content leaves, without stretching to fill it.
                Box(modifier = Modifier.weight(1f, fill = false), contentAlignment = Alignment.BottomStart) {
                    if (label != null) {
                        // The label rises by fontSize + offset, truncated to whole dp, when the
                        // field is focused, holds text or shows a placeholder. For example,
                        // fontSize 16 gives 16 + 6.67 = 22.67, so the label moves to -22 dp. Only
                        // in an empty, unfocused field without a placeholder does it rest on the
                        // text line.
                        val animatedLabelOffset by animateIntOffsetAsState(
                            targetValue = if (isFocused || value.text.isNotEmpty()) {
                                IntOffset(0, -(fontSize + animatedPlaceholderOffset).toInt())
                            } else {
                                if (placeholder.isNullOrEmpty()) {
                                    IntOffset.Zero
                                } else {
                                    IntOffset(0, -(fontSize + animatedPlaceholderOffset).toInt())
                                }
                            },
                            animationSpec = fastTween()
                        )

                        Text(
                            modifier = Modifier.offset(animatedLabelOffset.x.dp, animatedLabelOffset.y.dp),
                            text = label,
                            style = textStyle,
                            color = labelColor,
                            softWrap = false,
                        )
                    }

                    // The placeholder shows only while the text is empty. It shares the text line
                    // with any resting label.
                    if (value.text.isEmpty() && !placeholder.isNullOrEmpty()) {
                        Text(
                            text = placeholder,
                            style = textStyle,
                            color = placeholderColor,
                            softWrap = false
                        )
                    }

                    // This zero-width single space in the text style takes no width but gives the
                    // box at least one line of that style's height.
                    Text(
                        modifier = Modifier.width(0.unit),
                        text = " ",
                        style = textStyle
                    )

                    innerTextField()
                }

                // A spacer separates trailing content from the text area, and it appears only when
                // trailing content is given.
                if (trailingContent != null) {
                    Spacer(modifier = Modifier.width(0.25.unit))

                    trailingContent()
                }
            }
        }
    )
}

/**
 * Minimum field height in dp. It reserves fontSize + offset for the raised label only when a label
 * exists, then adds offset + fontSize + offset for the text line and the row's bottom padding.
 * With fontSize 12 this gives 17 + 5 + 12 + 5 = 39 dp with a label, and 22 dp without one.
 */
private fun computeInputHeight(
    textStyle: TextStyle,
    label: String?,
    animatedPlaceholderOffset: Float
): Dp {
    val fontSize = textStyle.fontSize.value

    return ((label?.let { fontSize + animatedPlaceholderOffset } ?: 0f) +
            animatedPlaceholderOffset +
            fontSize +
            animatedPlaceholderOffset
            ).dp
}

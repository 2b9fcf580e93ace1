/*
 * Provides a single-line, material-styled text input. The public String overload keeps its own
 * TextFieldValue state and turns edits into two callbacks. onInput fires on every edit, either at
 * once or after a debounce run by a cancellable coroutine job. onChange fires when focus leaves or
 * plain Enter is pressed. Both callbacks stay silent when the text equals the caller's value. The
 * internal overload draws the field itself: an underline, a floating label and a placeholder, with
 * the minimum height taken from computeInputHeight.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.input.key.KeyEvent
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

/** The delay between the last [onValueChange] event and the [onInput] call. */
val LocalOnInputEventDelay = compositionLocalOf { 0L }

/**
 * A material-styled input form field.
 *
 * @param value the input text
 * @param onInputEventDelay A delay between the last [onValueChange] event and the [onInput] call.
 * It can be used to decrease the frequency of [onInput] calls. By default, 0 delay is used.
 * Cannot be negative.
 */
@Composable
fun Input(
    value: String,
    modifier: Modifier = Modifier,
    onInputEventDelay: Long = LocalOnInputEventDelay.current,
    onInput: ((String) -> Unit)? = null,
    onChange: ((String) -> Unit)? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.body1,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // A negative delay throws IllegalArgumentException before any state is created.
    require(onInputEventDelay >= 0L) { "inputEventDelay must be non-negative" }

    // rememberUpdatedState lets the lambda remembered below always reach the latest onInput
    // without being rebuilt when the caller passes a new one.
    val currentOnInput by rememberUpdatedState(onInput)
    // The lambda compares against the caller's value, not the previous edit. If value is "ab" and
    // the user types "c" then deletes it, the final "ab" fires nothing.
    val fireOnInputEvent = remember {
        { oldValue: String, newValue: String ->
            if (oldValue != newValue) {
                currentOnInput?.invoke(newValue)
            }
        }
    }

    val currentOnChange by rememberUpdatedState(onChange)
    val fireOnChangeEvent = remember {
        { oldValue: String, newValue: String ->
            if (oldValue != newValue) {
                currentOnChange?.invoke(newValue)
            }
        }
    }

    val coroutineScope = rememberCoroutineScope()
    // Holds the pending debounced onInput call, so that a newer edit or an Enter press can cancel
    // it.
    var job by remember { mutableStateOf<Job?>(null) }
    // The remember call has no key, so the text starts from value only on first composition and
    // afterwards follows the user's edits.
    var textFieldValueState by remember { mutableStateOf(TextFieldValue(value)) }

    // Keyed on value, the text state and job so that the handler reads their current values, not
    // the ones from an earlier composition.
    val onKey = remember(fireOnChangeEvent, value, textFieldValueState, job, fireOnInputEvent) {
        { event: KeyEvent ->
            val enterPressed = event.key == Key.Enter && event.type == KeyEventType.KeyDown
                && !event.isAltPressed && !event.isCtrlPressed
                && !event.isMetaPressed && !event.isShiftPressed
            // Plain Enter flushes the field: it fires onChange, drops any pending debounce and
            // fires onInput at once. Returning true consumes the key, while other keys return
            // false and pass through.
            if (enterPressed) {
                fireOnChangeEvent(value, textFieldValueState.text)
                // Cancelling first stops a still-pending debounced call from firing onInput a
                // second time after the immediate one.
                job?.cancel()
                fireOnInputEvent(value, textFieldValueState.text)
            }

            enterPressed
        }
    }

    Input(
        value = textFieldValueState,
        modifier = modifier
            .onFocusChanged { if (!it.hasFocus) fireOnChangeEvent(value, textFieldValueState.text) }
            .onKeyEvent(onKey),
        onValueChange = {
            textFieldValueState = it
            when (onInputEventDelay) {
                // With a zero delay the callback runs synchronously inside the edit and no
                // coroutine is started.
                0L -> fireOnInputEvent(value, it.text)

                else -> {
                    // Each edit cancels the previous timer, so only the last edit in a burst
                    // survives. With a delay of 300 and keystrokes 100 ms apart, one call fires
                    // 300 ms after the final keystroke.
                    job?.cancel()

                    job = coroutineScope.launch {
                        delay(onInputEventDelay)
                        fireOnInputEvent(value, it.text)
                    }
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
    )
}

/**
 * Renders a TextFieldValue-based field whose colours animate between states, with a floating label
 * that rises above the text.
 */
@Composable
internal fun Input(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onValueChange: (TextFieldValue) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.body1,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // The font size's number is reused as dp. For body1 at 16sp this gives 16 / 2.4 ≈ 6.67 dp of
    // spacing.
    val labelPaddingDp = textStyle.fontSize.value / 2.4f
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    val colors = TextFieldDefaults.textFieldColors(
        textColor = MaterialTheme.colors.onSurface,
        placeholderColor = INPUT_PLACEHOLDER_COLOR.current,
        unfocusedIndicatorColor = BORDER_COLOR.current,
    )

    val textColor by animateColorAsState(colors.textColor(enabled).value, animationSpec = fastTween())
    val labelColor by animateColorAsState(
        colors.labelColor(enabled, isError, interactionSource).value,
        animationSpec = fastTween(),
    )
    val placeholderColor by animateColorAsState(colors.placeholderColor(enabled).value, animationSpec = fastTween())
    val indicatorColor by animateColorAsState(
        colors.indicatorColor(enabled, isError, interactionSource).value,
        animationSpec = fastTween(),
    )

    // The underline thickens from 1 to 2 dp-worth of pixels while the field is focused.
    val borderWidth = if (isFocused) 2f else 1f
    val modifier = modifier
        .pointerHoverIcon(PointerIcon.Text)
        .padding(vertical = 2.dp)
        .drawBehind {
            val widthPx = borderWidth * density
            // Centring the stroke half its width below the content puts the top edge of the line
            // on the content's bottom edge, inside the 2.dp vertical padding.
            val heightPx = size.height + widthPx / 2

            drawLine(
                color = indicatorColor,
                start = Offset(0f, heightPx),
                end = Offset(size.width, heightPx),
                strokeWidth = widthPx,
            )
        }
        .sizeIn(
            minWidth = TextFieldDefaults.MinWidth,
            minHeight = computeInputHeight(textStyle, label, labelPaddingDp),
        )

    val textStyleWithColor = textStyle.copy(color = textColor)
    val color = SolidColor(indicatorColor)
    // Forwards only values that differ from the current one, so an equal value reported by
    // BasicTextField triggers no update.
    val onChangeFiltered = remember(value, onValueChange) {
        { newValue: TextFieldValue ->
            if (value != newValue) {
                onValueChange(newValue)
            }
        }
    }

    BasicTextField(
        value = value,
        onValueChange = onChangeFiltered,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyleWithColor,
        singleLine = true,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        cursorBrush = color,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.padding(bottom = labelPaddingDp.dp),
                contentAlignment = Alignment.BottomStart,
            ) {
                if (label != null) {
                    // The label rests at offset zero only when the field is unfocused and empty
                    // and has no placeholder. Otherwise it rises by font size plus padding, for
                    // example 16 + 6.67 truncated to 22, giving -22 dp.
                    val labelOffset by animateIntOffsetAsState(
                        if (!isFocused && value.text.isEmpty() && placeholder.isNullOrEmpty()) IntOffset.Zero
                        else IntOffset(0, -(textStyle.fontSize.value + labelPaddingDp).toInt()),
                        animationSpec = fastTween(),
                    )

                    Text(
                        text = label,
                        modifier = Modifier.offset(
                            x = labelOffset.x.dp,
                            y = labelOffset.y.dp,
                        ),
                        color = labelColor,
                        softWrap = false,
                        style = textStyle,
                    )
                }

                // The placeholder shows only while the text is empty, so it never overlaps typed
                // text.
                if (value.text.isEmpty() && !placeholder.isNullOrEmpty()) {
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        softWrap = false,
                        style = textStyle,
                    )
                }

                // A zero-width Text of one space, measured in textStyle, adds a full line's height
                // to the Box without taking horizontal room.
                Text(text = " ", modifier = Modifier.width(0.unit), style = textStyle)
                innerTextField()
            }
        },
    )
}

/**
 * Sums the padding and text heights into the minimum field height. With a label at 16sp this is
 * 6.67 + 16 + 6.67 + 16 + 6.67 ≈ 52 dp. Without a label it is about 29.3 dp.
 */
private fun computeInputHeight(
    textStyle: TextStyle,
    label: String?,
    labelPaddingDp: Float,
): Dp {
    val textHeightDp = textStyle.fontSize.value

    // A label adds one extra row of padding plus text above the input line, leaving room for the
    // raised label.
    var inputHeightDp = if (label == null) 0f else labelPaddingDp + textHeightDp
    inputHeightDp += labelPaddingDp
    inputHeightDp += textHeightDp
    inputHeightDp += labelPaddingDp
    return inputHeightDp.dp
}

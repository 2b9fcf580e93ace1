/*
 * Builds a single-line text input in two layers. The outer Input keeps its own copy of the edited
 * value. It delays onInput until typing pauses, and it fires onChange when focus is lost or a bare
 * Enter is pressed. The inner Input draws the field: a floating label, a placeholder, an underline
 * that also colours the cursor, and optional trailing content. Both layers compare edits against
 * the latest value the caller passed, read through rememberUpdatedState, so callbacks fire only
 * for values that differ from it. The minimum height comes from computeInputHeight, using a label
 * scale of font size divided by 2.4.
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.LocalTextStyle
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
import androidx.compose.ui.focus.FocusState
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
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Read as the default for onInputEventDelay, so a provider can set the debounce for every Input
 * below it; the default 0 turns debouncing off.
 */
val LocalOnInputEventDelay = compositionLocalOf<Long> { 0 }

/**
 * Depending on the [onInputEventDelay] parameter, the resulting event can be delayed.
 * If a new event is added before the previous one is emitted, the previous one will be discarded.
 * Note: Setting `onInputEventDelay = 0` will disable delay logic thus emitting an event every time the text changes.
 *
 * To configure the delay globally, use [LocalOnInputEventDelay].
 *
 * See the original [TextField].
 *
 * @param onInputEventDelay The delay between propagating each [onInput] event in milliseconds.
 * @param onInput The callback that will be called after each distinct pause in the user's input.
 * @param onChange The callback that will be called once the text field loses its focus or the user hits the `Enter` button.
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
    trailingContent: (@Composable () -> Unit)? = null,
) {
    // A negative delay makes require throw IllegalArgumentException during composition.
    require(onInputEventDelay >= 0) {
        "inputEventDelay must be non-negative"
    }

    // context always reads the caller's newest value, so remembered lambdas and launched jobs
    // compare against the current value, not the one seen when they were created.
    val context by rememberUpdatedState(value)

    // fireOnInputEvent is created once, but it reads currentOnInput on each call, so it always
    // invokes the newest callback. TextFieldValue equality also covers selection, so moving only
    // the cursor counts as a change.
    val currentOnInput by rememberUpdatedState(onInput)
    val fireOnInputEvent = remember {
        { oldValue: TextFieldValue, newValue: TextFieldValue ->
            if (oldValue != newValue) {
                currentOnInput?.invoke(newValue)
            }
        }
    }

    // Same pattern as onInput: created once, always calls the newest onChange, and skips values
    // equal to the caller's.
    val currentOnChange by rememberUpdatedState(onChange)
    val fireOnChangeEvent = remember {
        { oldValue: TextFieldValue, newValue: TextFieldValue ->
            if (oldValue != newValue) {
                currentOnChange?.invoke(newValue)
            }
        }
    }

    // The scope is tied to this composition, so a pending debounced job is cancelled when the
    // Input leaves composition.
    val localScope = rememberCoroutineScope()
    // Holds the one pending debounced onInput job; each new edit cancels the previous job before
    // starting its own.
    var job: Job? by remember { mutableStateOf(null) }

    // Keyed by value.text, so when the caller supplies new text, the local state resets to it. A
    // caller change that touches only the selection keeps the local edits.
    var textFieldValueState by remember(value.text) { mutableStateOf(value) }
    val textFieldValue = textFieldValueState

    // When focus leaves the field, local edits that differ from the caller's latest value are
    // reported through onChange.
    val onFocusChange = { focusState: FocusState ->
        if (!focusState.hasFocus) {
            fireOnChangeEvent(context, textFieldValueState)
        }
    }

    // Only a key-down of Enter with no Alt, Ctrl, Meta or Shift is consumed; returning true stops
    // further handling, and any modified Enter passes through.
    val onKeyEvent = { keyEvent: KeyEvent ->
        val consuming = (
            keyEvent.key == Key.Enter &&
                keyEvent.type == KeyEventType.KeyDown &&
                !keyEvent.isAltPressed &&
                !keyEvent.isCtrlPressed &&
                !keyEvent.isMetaPressed &&
                !keyEvent.isShiftPressed
            )
        if (consuming) {
            // This lambda is rebuilt on every recomposition, so value here matches context.
            // onChange fires first; then the pending debounce is cancelled and onInput fires at
            // once instead of after the delay.
            fireOnChangeEvent(value, textFieldValueState)
            job?.cancel()
            fireOnInputEvent(value, textFieldValueState)
        }
        consuming
    }

    // The inner field shows the local state rather than the caller's value, so typed text appears
    // even before the caller passes it back.
    Input(
        value = textFieldValue,
        modifier = modifier
            .onFocusChanged(onFocusChange)
            .onKeyEvent(onKeyEvent),
        onValueChange = {
            if (onInputEventDelay == 0L) {
                // With no delay, onInput fires synchronously on every change.
                fireOnInputEvent(context, it)
            } else {
                // Debounce example: with a 300 ms delay and keystrokes at 0, 100 and 200 ms, only
                // the job from 200 ms survives. It fires at about 500 ms with that keystroke's
                // value, compared against the caller's value at that moment.
                job?.cancel()
                job = localScope.launch {
                    delay(onInputEventDelay)
                    fireOnInputEvent(context, it)
                }
            }

            textFieldValueState = it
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
 * A simple custom TextField.
 *
 * See the original [TextField].
 *
 * @param trailingContent The additional field content placed at the bottom-right corner.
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
    trailingContent: (@Composable () -> Unit)? = null,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Holds the caller's newest value for the change filter and for the label and placeholder
    // checks in the decoration box.
    val context by rememberUpdatedState(value)

    // Example: a 12 sp font gives a labelScale of 5.0. The raw number is reused as dp for padding,
    // the label offset and the height.
    val labelScale = textStyle.fontSize.value / 2.4F

    // The same interactionSource goes to BasicTextField, so focus reported here and the
    // focus-dependent colours follow the real field.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    val colors = TextFieldDefaults.textFieldColors(
        textColor = CrystalPalette.General.primaryText.current,
        unfocusedIndicatorColor = CrystalPalette.General.border.current,
        placeholderColor = CrystalPalette.General.tertiaryText.current
    )

    // Colour changes for enabled, error and focus states are animated instead of switching
    // instantly.
    val textColor by animateColorAsState(colors.textColor(enabled).value, animationSpec = fastTween())
    val labelColor by animateColorAsState(colors.labelColor(enabled, isError, interactionSource).value, animationSpec = fastTween())
    val placeholderColor by animateColorAsState(colors.placeholderColor(enabled).value, animationSpec = fastTween())

    // The indicator colour is not animated; it drives both the underline and the cursor.
    val indicatorColor by colors.indicatorColor(enabled, isError, interactionSource)

    // Width in dp: the underline thickens to 2 when focused and is 1 otherwise.
    val indicatorWidth = if (isFocused) 2F else 1F

    val decoratedModifier = modifier
        .pointerHoverIcon(PointerIcon.Text)
        .padding(vertical = 2.dp)
        .drawBehind {
            // Indicator line drawn just below the field bounds
            val indicatorWidthPx = indicatorWidth * density
            // Centring the stroke half its width below the bottom keeps it entirely outside the
            // bounds. Example: height 40 px, 2 dp at density 2 gives 4 px, so the line sits at y
            // 42.
            val lineY = size.height + indicatorWidthPx / 2
            drawLine(indicatorColor, Offset(0F, lineY), Offset(size.width, lineY), indicatorWidthPx)
        }.sizeIn(
            minWidth = TextFieldDefaults.MinWidth,
            minHeight = computeInputHeight(textStyle, label, labelScale)
        )

    // Only the colour is replaced; the animated text colour overrides whatever colour textStyle
    // carries.
    val style = textStyle.copy(color = textColor)

    val cursorBrush = SolidColor(indicatorColor)

    // Edits equal to the caller's current value are dropped, so onValueChange sees only real
    // changes.
    val onChange = { newValue: TextFieldValue ->
        if (context != newValue) {
            onValueChange(newValue)
        }
    }

    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = decoratedModifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = style,
        singleLine = true,
        visualTransformation = visualTransformation,
        keyboardActions = keyboardActions,
        interactionSource = interactionSource,
        cursorBrush = cursorBrush,
        decorationBox = @Composable { innerTextField ->
            Row(
                modifier = Modifier.padding(bottom = labelScale.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // weight with fill = false lets the text area shrink, so the trailing content
                // keeps its room in the row.
                Box(modifier = Modifier.weight(1f, fill = false), contentAlignment = Alignment.BottomStart) {
                    if (label != null) {
                        // The label floats up when the field is focused, has text, or shows a
                        // non-empty placeholder. Example: a 12 sp font with labelScale 5 lifts it
                        // by 17 dp.
                        val labelOffset by animateIntOffsetAsState(
                            targetValue = if (isFocused || context.text.isNotEmpty() || placeholder != null && placeholder.isNotEmpty()) {
                                IntOffset(0, -(textStyle.fontSize.value + labelScale).toInt())
                            } else {
                                IntOffset.Zero
                            },
                            animationSpec = fastTween()
                        )

                        Text(
                            text = label,
                            modifier = Modifier.offset(labelOffset.x.dp, labelOffset.y.dp),
                            style = textStyle,
                            color = labelColor
                        )
                    }
                    // The placeholder shows only while the caller's text is empty, beneath the
                    // same slot as the inner text field.
                    if (context.text.isEmpty() && placeholder != null && placeholder.isNotEmpty()) {
                        Text(
                            text = placeholder,
                            style = textStyle,
                            color = placeholderColor
                        )
                    }
                    // A single space of zero width gives the box at least one line of textStyle
                    // height, even when no label, placeholder or text is shown.
                    Text(
                        text = " ",
                        modifier = Modifier.width(0.unit),
                        style = textStyle
                    )
                    innerTextField()
                }
                // The spacer and trailing content are added only when trailingContent is given, so
                // a field without it uses the full row.
                if (trailingContent != null) {
                    Spacer(Modifier.width(0.25.unit))
                    trailingContent()
                }
            }
        }
    )
}

/**
 * Adds a label line, when a label is present, plus padding and one text line. Example: font 12,
 * labelScale 5 gives 5+12+5+12+5 = 39 dp with a label and 22 dp without.
 */
private fun computeInputHeight(textStyle: TextStyle, label: String?, labelScale: Float): Dp {
    val lineHeight = textStyle.fontSize.value
    var height = if (label == null) 0F else labelScale + lineHeight // if there is a label, add it to height
    height += labelScale
    height += lineHeight
    height += labelScale
    return height.dp
}

/*
 * A single-line text input built in three layers that call each other in turn. The String layer
 * keeps its own TextFieldValue so cursor and selection survive between edits. The middle layer
 * turns raw edits into two callbacks: onInput, optionally delayed, and onChange, which fires when
 * focus is lost or plain Enter is pressed. The bottom layer draws the field with an animated
 * label, placeholder, text colour and underline. Edits flow up from BasicTextField through
 * onValueChange into local state and then out through the callbacks.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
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
 * Default onInput delay in milliseconds, read when no delay is passed; 0 makes onInput fire
 * synchronously on each edit.
 */
val LocalOnInputEventDelay = compositionLocalOf { 0L }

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
  // The callbacks are read through updated state, so events always reach the latest lambdas passed
  // in.
  val currentOnInput by rememberUpdatedState(onInput)
  val currentOnChange by rememberUpdatedState(onChange)
  // Remembered with no key, so the value argument only seeds this state on first composition;
  // every edit is stored here, selection included, and only its text is reported.
  val textFieldValueState = remember { mutableStateOf(TextFieldValue(value)) }
  Input(
    value = textFieldValueState.value,
    modifier = modifier,
    onInputEventDelay = onInputEventDelay,
    onInput = { currentOnInput?.invoke(it.text) },
    onChange = { textFieldValueState.value = it; currentOnChange?.invoke(it.text) },
    enabled = enabled,
    readOnly = readOnly,
    label = label,
    placeholder = placeholder,
    isError = isError,
    textStyle = textStyle,
    visualTransformation = visualTransformation,
  )
}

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
  textStyle: TextStyle = MaterialTheme.typography.body1,
  visualTransformation: VisualTransformation = VisualTransformation.None,
) {
  // A negative delay throws IllegalArgumentException during composition.
  require(onInputEventDelay >= 0) { "inputEventDelay must be non-negative" }
  val currentOnInput by rememberUpdatedState(onInput)
  // Remembered once but reads currentOnInput, so it calls the newest callback. It is skipped when
  // nothing differs; TextFieldValue equality includes selection, so a pure cursor move still
  // counts as a change.
  val fireOnInputEvent: (TextFieldValue, TextFieldValue) -> Unit = remember {
    { oldValue, newValue ->
      if (oldValue != newValue) currentOnInput?.invoke(newValue)
    }
  }
  val currentOnChange by rememberUpdatedState(onChange)
  val fireOnChangeEvent: (TextFieldValue, TextFieldValue) -> Unit = remember {
    { oldValue, newValue ->
      if (oldValue != newValue) currentOnChange?.invoke(newValue)
    }
  }
  // Jobs launched in this scope are cancelled when the Input leaves composition.
  val localScope = rememberCoroutineScope()
  // Holds the pending delayed onInput so the next edit or Enter can cancel it.
  val job = remember { mutableStateOf<Job?>(null) }
  // Keyed on the caller's text: a new text from the caller replaces local state, while a caller
  // change of selection alone keeps the local value.
  val textFieldValueState = remember(value.text) { mutableStateOf(value) }
  Input(
    value = textFieldValueState.value,
    modifier = modifier.onFocusChanged { if (!it.hasFocus) fireOnChangeEvent(value, textFieldValueState.value) }.onKeyEvent { keyEvent ->
      val isFixed = keyEvent.key == Key.Enter && keyEvent.type == KeyEventType.KeyDown && !keyEvent.isAltPressed && !keyEvent.isCtrlPressed && !keyEvent.isMetaPressed && !keyEvent.isShiftPressed
      // On Enter with no modifiers, onChange is reported, any pending delayed onInput is cancelled
      // and onInput fires at once with the current value.
      if (isFixed) {
        fireOnChangeEvent(value, textFieldValueState.value)
        job.value?.cancel(); fireOnInputEvent(value, textFieldValueState.value)
      }
      // Returning true consumes only that plain Enter; all other keys pass through to the text
      // field.
      isFixed
    },
    onValueChange = { tfv ->
      textFieldValueState.value = tfv
      if (onInputEventDelay == 0L) fireOnInputEvent(value, tfv) else {
        // Each edit cancels the previous job. With a 300 ms delay, typing "a" then "b" within 300
        // ms fires onInput once with "ab". The comparison is against the caller's value, not the
        // previous edit.
        job.value?.cancel(); job.value = localScope.launch {
        delay(onInputEventDelay)
        fireOnInputEvent(value, tfv)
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
  textStyle: TextStyle = MaterialTheme.typography.body1,
  visualTransformation: VisualTransformation = VisualTransformation.None,
) {
  // The font size number is reused as a dp amount: 16 sp gives 16 / 2.4 ≈ 6.67 dp of spacing.
  val spacer = textStyle.fontSize.value / 2.4f
  val interactionSource = remember { MutableInteractionSource() }
  // This source is shared with BasicTextField, so it tracks the field's real focus.
  val isFocused = interactionSource.collectIsFocusedAsState().value
  // These defaults only supply target colours; each one is animated below.
  val colors = TextFieldDefaults.textFieldColors(
    textColor = MaterialTheme.colors.onSurface,
    placeholderColor = INPUT_PLACEHOLDER_COLOR.current,
    unfocusedIndicatorColor = BORDER_COLOR.current,
  )
  // Each colour animates toward its target as enabled, error and focus states change.
  val textColor = animateColorAsState(colors.textColor(enabled).value, fastTween())
  val labelColor = animateColorAsState(colors.labelColor(enabled, isError, interactionSource).value, fastTween())
  val placeholderColor = animateColorAsState(colors.placeholderColor(enabled).value, fastTween())
  val indicatorColor = animateColorAsState(colors.indicatorColor(enabled, isError, interactionSource).value, fastTween())
  // The indicator line is drawn just below the field's bounds, thicker while focused
  val fieldModifier = modifier.pointerHoverIcon(PointerIcon.Text).padding(vertical = 2.dp).drawBehind {
    // Density converts 1 dp and 2 dp into pixels.
    val unfocusedBorder = 1.0f * density
    val focusedBorder = 2.0f * density
    val strokeWidth = if (isFocused) focusedBorder else unfocusedBorder
    // The drawBehind sits inside the 2 dp vertical padding, so a stroke centred at height + width
    // / 2 spans from the bottom edge down into that padding; a focused 2 dp line fills it exactly.
    val horizontalLineOffset = size.height + strokeWidth / 2
    drawLine(indicatorColor.value, start = Offset(0.0f, horizontalLineOffset), end = Offset(size.width, horizontalLineOffset), strokeWidth = strokeWidth)
  }.sizeIn(minWidth = TextFieldDefaults.MinWidth, minHeight = computeInputHeight(textStyle, label, spacer))
  // The style's colour is replaced by the animated text colour.
  val style = textStyle.copy(color = textColor.value)
  val cursorBrush = SolidColor(indicatorColor.value)
  // The callback is skipped when BasicTextField reports a value equal to the current one.
  BasicTextField(
    value = value,
    onValueChange = { if (value != it) onValueChange(it) },
    modifier = fieldModifier,
    enabled = enabled,
    readOnly = readOnly,
    textStyle = style,
    singleLine = true,
    visualTransformation = visualTransformation,
    interactionSource = interactionSource,
    cursorBrush = cursorBrush,
    decorationBox = { innerTextField ->
      Box(modifier = Modifier.padding(bottom = spacer.dp), contentAlignment = Alignment.BottomStart) {
        // The label rises one line plus the spacer when the field is focused, has text or shows a
        // placeholder, so it never overlaps them. At 16 sp that is -(16 + 6.67) truncated to -22,
        // applied as dp.
        if (label != null) {
          val raisedLabelOffset =
            IntOffset(0, -(textStyle.fontSize.value + spacer).toInt())
          val labelOffset =
            animateIntOffsetAsState(
              if (isFocused || value.text.isNotEmpty() || !placeholder.isNullOrEmpty()) raisedLabelOffset else IntOffset(0, 0),
              animationSpec = fastTween(),
            )
          Text(text = label, modifier = Modifier.offset(x = labelOffset.value.x.dp, y = labelOffset.value.y.dp), style = textStyle, color = labelColor.value, softWrap = false)
        }
        // The placeholder shows only while the text is empty.
        if (value.text.isEmpty() && !placeholder.isNullOrEmpty()) Text(text = placeholder, style = textStyle, color = placeholderColor.value, softWrap = false)
        Text(text = " ", modifier = Modifier.width(0.unit), style = textStyle)
        innerTextField()
      }
    },
  )
}

// Optional label line, then the text line, with spacing around each
private fun computeInputHeight(textStyle: TextStyle, label: String?, spacer: Float): Dp {
  val lineHeight = textStyle.fontSize.value
  // At 16 sp with a label: 6.67 + 16 + 6.67 + 16 + 6.67 = 52 dp; without a label: 6.67 + 16 + 6.67
  // ≈ 29.33 dp.
  var height = if (label == null) 0.0f else spacer + lineHeight
  height += spacer
  height += lineHeight
  height += spacer
  return height.dp
}

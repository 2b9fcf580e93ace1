/*
 * Lays out one form field as a column: an optional label row, a control row with the input between
 * optional leading and trailing actions, and an optional description in secondary text. The
 * paddings argument defaults to the surrounding form's LocalFieldPaddings, or DefaultFieldPaddings
 * when there is none. Its top and bottom go on the outer column, and its start and end are reused
 * by the label, control and description rows. The leading action is shown only while the pointer
 * hovers the field. Modifier.formField uses LocalHighlightedFormField to animate the field whose
 * id matches.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING

import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.highlight
import org.jetbrains.crystal.animations.land
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

val DefaultFieldPaddings = PaddingValues(APP_HORIZONTAL_PADDING, 1.25.unit)

/**
 * Adds 2.5 units to the default start inset and keeps the other three edges; the edges are
 * resolved once, as left-to-right, when the value is created.
 */
val ChildFieldPaddings = PaddingValues(
  DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr) + 2.5.unit,
  DefaultFieldPaddings.calculateTopPadding(),
  DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
  DefaultFieldPaddings.calculateBottomPadding()
)

val ENTRY_VERTICAL_PADDING = 0.75.unit

/**
 * Paddings that a surrounding form (FormColumn) sets for the fields inside it; null outside such a form.
 */
val LocalFieldPaddings: ProvidableCompositionLocal<PaddingValues?> = compositionLocalOf { null }

/**
 * Without a provider, the highlighted id is FormFields.None with enabled set to true.
 */
val LocalHighlightedFormField: ProvidableCompositionLocal<HighlightedFormField> =
  compositionLocalOf { HighlightedFormField(FormFields.None, true) }

@Composable
fun Field(
  modifier: Modifier = Modifier,
  paddings: PaddingValues = LocalFieldPaddings.current ?: DefaultFieldPaddings,
  labelDelimiter: Dp = ENTRY_VERTICAL_PADDING,
  label: @Composable (RowScope.() -> Unit)? = null,
  leadingAction: (@Composable () -> Unit)? = null,
  trailingAction: (@Composable () -> Unit)? = null,
  controlVerticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
  descriptionModifier: Modifier = Modifier,
  description: (@Composable ColumnScope.() -> Unit)? = null,
  input: @Composable RowScope.() -> Unit
) {

  // This flag only changes when a leading action exists; otherwise it stays false and is never
  // read, because FieldControl draws no leading box.
  val controlHover = remember { mutableStateOf(false) }

  Column(
    modifier = with(modifier
      .padding(top = paddings.calculateTopPadding(), bottom = paddings.calculateBottomPadding())
      .fillMaxWidth()) {
      if (leadingAction == null) {
        this
      }
      else {
        // Remembering the lambdas keyed on the state keeps the same callback instances across
        // recompositions.
        hoverable(onEnter = remember(controlHover) { { controlHover.value = true } },
                  onExit = remember(controlHover) { { controlHover.value = false } })
      }
    }) {
    val startPadding = paddings.calculateStartPadding(LocalLayoutDirection.current)
    val endPadding = paddings.calculateEndPadding(LocalLayoutDirection.current)
    if (label != null) {
      // The label's bottom padding is labelDelimiter, which sets the gap between the label and the
      // control row.
      FieldLabel(PaddingValues(startPadding, 0.dp, endPadding, labelDelimiter), label)
    }
    FieldControl(PaddingValues(startPadding, 0.dp, endPadding, 0.dp), controlHover.value, leadingAction, trailingAction,
                 controlVerticalAlignment, input)
    if (description != null) {
      // The description starts at the field's start inset, below a top gap of
      // ENTRY_VERTICAL_PADDING, but its end padding is a fixed 8 units rather than the field's end
      // inset.
      FieldDescription(descriptionModifier.padding(
        PaddingValues(startPadding, ENTRY_VERTICAL_PADDING, 8.unit, 0.dp)), description)
    }
  }
}

@Composable
private fun FieldLabel(paddings: PaddingValues, content: @Composable RowScope.() -> Unit) {
  Row(modifier = Modifier.padding(paddings)) {
    content()
  }
}

@Composable
private fun FieldControl(paddings: PaddingValues,
                         leadingActionVisible: Boolean,
                         leadingAction: (@Composable () -> Unit)? = null,
                         trailingAction: (@Composable () -> Unit)? = null,
                         verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
                         input: @Composable RowScope.() -> Unit) {
  Row(verticalAlignment = verticalAlignment) {
    val startPadding = paddings.calculateStartPadding(LocalLayoutDirection.current)
    val endPadding = paddings.calculateEndPadding(LocalLayoutDirection.current)
    if (leadingAction != null) {
      //leadingActionBox size should be equal to startPadding
      Row(modifier = Modifier.width(startPadding), horizontalArrangement = Arrangement.Center) {
        // Because the box width is fixed, fading the action in or out does not move the input.
        FastFadeInOut(visible = leadingActionVisible) {
          leadingAction()
        }
      }
    }
    // A leading box already fills the start inset, so the input then gets no start padding and
    // still lines up with fields that have no leading action; with a trailing action the input
    // keeps only a 1.5-unit gap, and the trailing row takes the end inset.
    Row(modifier = Modifier.padding(
      start = if (leadingAction == null) startPadding else 0.unit,
      end = if (trailingAction == null) endPadding else 1.5.unit)) {
      input()
    }
    if (trailingAction != null) {
      Row(modifier = Modifier.padding(end = endPadding)) {
        trailingAction()
      }
    }
  }
}

@Composable
private fun FieldDescription(modifier: Modifier = Modifier, description: @Composable ColumnScope.() -> Unit) {
  // Description text uses body2 and the secondary color unless the content sets its own style or
  // color.
  CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2,
                           LocalContentColor provides SECONDARY_TEXT_COLOR.current) {
    VerticalZebra(ENTRY_VERTICAL_PADDING, modifier = modifier, content = description)
  }
}

fun Modifier.formField(id: FormFields): Modifier = composed {
  val highlightedFormField = LocalHighlightedFormField.current
  // This state captures enabled only the first time the modifier is composed, so the land and
  // highlight animations keep that value after the shared flag is cleared below.
  val highlightedFormFieldEnabledState = remember { mutableStateOf(highlightedFormField.enabled) }
  if (highlightedFormField.id == id) {
    // This changes the provided object itself, so any other field that reads the same object
    // afterwards sees enabled as false; fields with another id get the modifier back unchanged.
    highlightedFormField.enabled = false
    land(highlightedFormFieldEnabledState.value).highlight(highlightedFormFieldEnabledState.value)
  }
  else {
    this
  }
}

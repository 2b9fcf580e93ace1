/*
 * Draws a vertical group of radio options, each with an optional description under it, using a
 * radio circle drawn on a canvas. The RadioItem builder turns plain text into a label lambda.
 * RadioButtonGroup resolves each item's description color and marks an item selected when its
 * value equals selectedValue. It then passes each item to radioButtonItem, which makes the whole
 * row clickable and places RadioButton before the label. RadioButton animates its inner dot
 * between zero and half of RadioButtonDotSize.
 */
package org.jetbrains.crystal

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonColors
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit

/**
 * Outer diameter of the circle; the outline radius is 16 / 2 = 8.dp, less half the stroke, giving
 * 7.5.dp.
 */
private val RadioButtonSize = 16.dp

/**
 * The dot's target radius is half of this, so 4.dp when selected.
 */
private val RadioButtonDotSize = 8.dp

private val RadioStrokeWidth = 1.dp

/**
 * Wraps the text in a composable label that also gets the enabled flag, then passes it
 * positionally to the RadioItem constructor as the content.
 */
fun <T> RadioItem(
    text: String,
    value: T,
    description: String? = null,
    descriptionColor: Color? = null,
    enabled: Boolean = true,
): RadioItem<T> {
    val label: @Composable () -> Unit = { PositionedLabels.right(text, enabled) }

    return RadioItem(value, description, descriptionColor, enabled, label)
}

@Suppress("UNUSED_EXPRESSION")
@Composable
fun <T> RadioButtonGroup(
    items: List<RadioItem<T>>,
    selectedValue: T?,
    modifier: Modifier = Modifier,
    onCheckedChange: (T) -> Unit,
) {
    Column(modifier = modifier.selectableGroup()) {
        items.map { item: RadioItem<T> ->
            val descriptionColor = item.descriptionColor ?: SECONDARY_TEXT_COLOR.current
            val value = item.value
            // Keyed on onCheckedChange, so the same lambda instance survives recompositions until
            // the caller passes a new callback.
            val onClick = remember(onCheckedChange) { { value: T -> onCheckedChange(value) } }

            radioButtonItem(
                value = value,
                descriptionColor = descriptionColor,
                modifier = Modifier.padding(vertical = 0.25.unit),
                description = item.description,
                selected = value == selectedValue,
                enabled = item.enabled,
                onClick = onClick,
                content = item.content,
            )
        }
    }
}

@Composable
private fun <T> radioButtonItem(
    value: T,
    descriptionColor: Color,
    modifier: Modifier = Modifier,
    description: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: (T) -> Unit,
    content: @Composable () -> Unit,
) {
    // Remembered per row so the row's selectable keeps its interaction state across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }

    Column(Modifier.padding(bottom = 1.unit)) {
        // The row itself is the click target with no indication, so tapping the label also calls
        // onClick(value), and the hand cursor shows only when the item is enabled.
        Row(
            modifier = modifier
                .selectable(
                    selected = selected,
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = { onClick(value) }
                )
                .cursor(PointerIcon.Hand, enabled),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button is selectable too, but its semantics are cleared so accessibility sees
            // only the row's RadioButton role. The top alignment keeps it beside the first line of
            // a multi-line label, and the row's modifier is applied to it again.
            RadioButton(
                selected = selected,
                onClick = { onClick(value) },
                modifier = Modifier.then(
                    Modifier.align(Alignment.Top).clearAndSetSemantics { }
                ).then(modifier),
                enabled = enabled
            )

            content()
        }

        // The description row is added only when the description is non-null.
        description?.let {
            Row(verticalAlignment = Alignment.Top) {
                // Indents the description by 3.unit so it does not start at the row's left edge.
                Spacer(Modifier.width(3.unit))

                // When disabled, descriptionColor is ignored and the current content color at
                // disabled alpha is used instead.
                Text(
                    text = description,
                    color = if (enabled) descriptionColor else LocalContentColor.current.copy(alpha = ContentAlpha.disabled),
                    style = MaterialTheme.typography.body2
                )
            }
        }
    }
}

@Composable
fun RadioButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: RadioButtonColors = RadioButtonDefaults.colors(
        unselectedColor = if (MaterialTheme.colors.isLight) Color(0xFFB8D1E5) else Color(0xFF5B5D5E),
    ),
) {
    // Animates over 100 ms: selecting grows the radius from 0 to 4.dp, and deselecting shrinks it
    // back.
    val dotRadius = animateDpAsState(
        targetValue = if (selected) RadioButtonDotSize / 2 else 0.dp,
        animationSpec = tween(durationMillis = 100)
    )
    // The color is a State chosen from enabled and selected, and it is read inside the draw block.
    val radioColor = colors.radioColor(enabled, selected)
    val selectableModifier =
        modifier.selectable(
            selected = selected,
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onClick
        )

    // wrapContentSize centers the canvas, and requiredSize fixes it at 16.dp whatever constraints
    // the parent gives.
    Canvas(
        selectableModifier
            .wrapContentSize(Alignment.Center)
            .requiredSize(RadioButtonSize)
    ) {
        val strokeWidth = RadioStrokeWidth.toPx()
        // Radii are reduced by half the stroke so the outline stays inside the bounds
        drawCircle(radioColor.value, (RadioButtonSize / 2).toPx() - strokeWidth / 2, style = Stroke(strokeWidth))
        // Nothing is drawn once the deselect animation reaches zero.
        if (dotRadius.value > 0.dp) {
            // At full size, the dot radius is 4.dp minus 0.5.dp, which is 3.5.dp in pixels.
            drawCircle(radioColor.value, dotRadius.value.toPx() - strokeWidth / 2, style = Fill)
        }
    }
}

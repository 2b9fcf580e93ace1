/*
 * Renders a vertical single-choice list of radio rows and reports the clicked item's value through
 * a callback, leaving the selection itself to the caller. The public group maps each item to a
 * private generic row, which pairs a drawn circle with the item's content and optional description
 * and makes the whole row selectable. The row hands the circle to a private non-generic overload
 * that draws a stroked ring and an animated filled dot on a Canvas. No selection state is stored
 * here; each recomposition derives it from selectedValue.
 */
package org.jetbrains.crystal

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonColors
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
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
import org.jetbrains.crystal.decorations.AlignableByBaseline
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit

/**
 * A row counts as selected when its value equals selectedValue by ==, so a null selectedValue
 * marks none unless an item's value is null, and duplicate values are all marked at once.
 */
@Composable
fun <T> RadioButtonGroup(
    items: List<RadioItem<T>>,
    selectedValue: T?,
    modifier: Modifier = Modifier,
    onCheckedChange: (T) -> Unit
) {
    Column(
        modifier = modifier.selectableGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        items.forEach {
            // Inside the onClick lambda, it is the value passed back by the row, which shadows the
            // list element of the same name.
            RadioButton(
                value = it.value,
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 0.25.unit),
                selected = (it.value == selectedValue),
                enabled = it.enabled,
                onClick = { onCheckedChange(it) },
                description = it.description,
                content = it.content
            )
        }
    }
}

@Composable
private fun <T> RadioButton(
    value: T,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: (T) -> Unit,
    description: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Remembered outside key(value), so the interaction source stays tied to this call position
    // even when the value changes.
    val interactionSource = remember { MutableInteractionSource() }

    key(value) {
        Column(
            Modifier.padding(bottom = 1.unit)
        ) {
            // The whole row is the click target and carries the RadioButton role; indication null
            // means no ripple is drawn on press.
            Row(
                modifier
                    .selectable(
                        selected = selected,
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = {
                            onClick(value)
                        }
                    )
                    .cursor(PointerIcon.Hand, enabled),
                horizontalArrangement = Arrangement.spacedBy(1.unit),
                verticalAlignment = Alignment.Top
            ) {

                AlignableByBaseline {
                    // The circle has its own selectable modifier calling the same onClick, but its
                    // semantics are cleared so accessibility services report only the enclosing
                    // row as one radio button.
                    RadioButton(
                        selected = selected,
                        onClick = {
                            onClick(value)
                        },
                        Modifier.align(Alignment.Top).clearAndSetSemantics { },
                        enabled = enabled
                    )
                }

                Row(
                    Modifier.alignByBaseline(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Disabled rows dim their content through the disabled alpha rather than a
                    // different color.
                    CompositionLocalProvider(LocalContentAlpha provides
                        if (enabled) ContentAlpha.high else ContentAlpha.disabled
                    ) {
                        content()
                    }
                }
            }

            if (description != null) {
                Box(
                    Modifier.padding(start = 3.unit),
                    contentAlignment = Alignment.TopStart
                ) {
                    // When enabled the description takes the secondary text color; when disabled
                    // it keeps the inherited color and only the alpha drops.
                    CompositionLocalProvider(
                        LocalContentColor provides if (enabled) SECONDARY_TEXT_COLOR.current else LocalContentColor.current,
                        LocalContentAlpha provides if (enabled) ContentAlpha.high else ContentAlpha.disabled,
                        LocalTextStyle provides MaterialTheme.typography.body2,
                    ) {
                        description()
                    }
                }
            }
        }
    }
}

private val RadioButtonSize = 16.dp
private val RadioButtonDotSize = 8.dp
private val RadioStrokeWidth = 1.dp

/**
 * The default colors pick the unselected ring color by whether the Material theme is light.
 */
@Composable
private fun RadioButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: RadioButtonColors = RadioButtonDefaults.colors(
        unselectedColor = if (MaterialTheme.colors.isLight) Color(0xFFB8D1E5) else Color(0xFF5B5D5E)
    )
) {
    // Animates the dot between 0 and half of RadioButtonDotSize, 4.dp, over 100 ms whenever
    // selected changes.
    val dotRadius by animateDpAsState(
        targetValue = if (selected) RadioButtonDotSize / 2 else 0.dp,
        animationSpec = tween(durationMillis = 100)
    )
    val radioColor by colors.radioColor(enabled, selected)
    // wrapContentSize followed by requiredSize centers a fixed 16.dp box even when the parent
    // constrains the button to another size.
    val selectableModifier = modifier
        .selectable(
            selected = selected,
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onClick
        )
        .wrapContentSize(Alignment.Center)
        .requiredSize(RadioButtonSize)
    Canvas(selectableModifier) {
        val strokeWidth = RadioStrokeWidth.toPx()
        // The ring radius is inset by half the stroke, 8.dp minus 0.5.dp giving 7.5.dp, so the
        // stroke's outer edge lands exactly on the 16.dp bounds.
        drawCircle(
            radioColor,
            radius = (RadioButtonSize / 2).toPx() - strokeWidth / 2,
            style = Stroke(strokeWidth)
        )
        // Skips the dot only while the animated radius is exactly zero, that is once a deselect
        // animation has finished.
        if (dotRadius > 0.dp) {
            // Applies the same half-stroke inset, so a fully selected dot is drawn with radius
            // 4.dp minus 0.5.dp, 3.5.dp.
            drawCircle(
                radioColor,
                (dotRadius).toPx() - strokeWidth / 2,
                style = Fill
            )
        }
    }
}

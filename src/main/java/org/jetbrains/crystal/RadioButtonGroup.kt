/*
 * Renders a vertical list of radio options. Each option is a row with a circle drawn on a Canvas,
 * the caller's content and an optional description. RadioButtonGroup passes each RadioItem to the
 * generic private RadioButton. That function marks the item selected when its value equals
 * selectedValue and sends clicks back through onCheckedChange with that value. The whole row is
 * the accessible selectable target, and the inner Canvas-based RadioButton has its semantics
 * cleared so each option is announced once. The selection dot is drawn as two filled circles whose
 * radii animate over 100 ms.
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
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun <T> RadioButtonGroup(
    items: List<RadioItem<T>>,
    selectedValue: T?,
    modifier: Modifier = Modifier,
    onCheckedChange: (T) -> Unit
) {
    // selectableGroup tells accessibility services that the child radio rows form one group.
    Column(
        modifier = modifier.selectableGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // map is used only to emit the rows, and its result list is ignored. Selection uses
        // equals, so a null selectedValue selects no row unless an item's own value is null.
        items.map { item ->
            RadioButton(
                value = item.value,
                modifier = Modifier.padding(
                    vertical = .25.unit,
                    horizontal = 0.dp
                ),
                selected = item.value == selectedValue,
                enabled = item.enabled,
                onClick = { onCheckedChange(it) },
                description = item.description,
                content = item.content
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
    // key(value) ties each row's remembered state to its value rather than its position, so
    // reordering items keeps each row's interaction source.
    key(value) {
        Column(
            modifier = Modifier.padding(bottom = 1.unit),
        ) {
            // Remembered once per keyed row and used only by the row's selectable, so each row has
            // its own interaction source.
            val source = remember { MutableInteractionSource() }
            // The row is the click target with Role.RadioButton. A null indication draws no
            // ripple, and enabled is also passed to the cursor modifier.
            Row(
                modifier = modifier
                    .selectable(
                        selected = selected,
                        interactionSource = source,
                        indication = null,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = { onClick(value) }
                    )
                    .cursor(PointerIcon.Hand, enabled),
                horizontalArrangement = Arrangement.spacedBy(1.unit),
                verticalAlignment = Alignment.Top
            ) {
                alignedByBaseline {
                    // The circle is clickable too and calls the same onClick. Its semantics are
                    // cleared, so only the row is exposed as a radio button.
                    RadioButton(
                        selected = selected,
                        onClick = { onClick(value) },
                        modifier = Modifier
                            .align(Alignment.Top)
                            .clearAndSetSemantics { },
                        enabled = enabled,
                    )
                }

                // alignByBaseline lines up the first baseline of the content with the wrapped
                // circle.
                Row(
                    modifier = Modifier.alignByBaseline(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Disabled rows show their content at half alpha.
                    CompositionLocalProvider(
                        LocalContentAlpha provides if (enabled) {
                            1f
                        } else {
                            0.5f
                        }
                    ) {
                        content()
                    }
                }
            }

            // The description sits below the row, indented by a start padding of 3 units.
            if (description != null) {
                Box(
                    modifier = Modifier.padding(start = 3.unit),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Enabled descriptions use the palette's secondary text colour. Disabled ones
                    // keep the inherited colour at half alpha, and body2 sets the text style in
                    // both cases.
                    CompositionLocalProvider(
                        LocalContentColor provides if (enabled) {
                            CrystalPalette.General.secondaryText.current
                        } else {
                            LocalContentColor.current
                        },
                        LocalContentAlpha provides if (enabled) {
                            1f
                        } else {
                            0.5f
                        },
                        LocalTextStyle provides MaterialTheme.typography.body2
                    ) {
                        description()
                    }
                }
            }
        }
    }
}

/**
 * Draws a 16dp ring plus the animated selection dot.
 */
@Composable
private fun RadioButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: RadioButtonColors = RadioButtonDefaults.colors()
) {
    // Animates to 8dp, half of the 16dp size, when selected, so the dot fills the whole circle. It
    // animates to 0dp when not selected.
    val dotRadius = animateDpAsState(
        targetValue = if (selected) RadioButtonOuterDotSize / 2 else 0.dp,
        animationSpec = tween(durationMillis = 100)
    )
    // Despite its name, this is a radius. It animates to 3dp when selected, which leaves a white
    // centre inside the filled dot.
    val innerCircleColor = animateDpAsState(
        targetValue = if (selected) RadioButtonInnerDotSize / 2 else 0.dp,
        animationSpec = tween(durationMillis = 100)
    )
    // The ring always uses the unselected colour. Only dotColor reflects the selected state.
    val radioColor = colors.radioColor(enabled, false)
    val dotColor = colors.radioColor(enabled, selected)
    val whiteColor = CrystalPalette.Grays.white100
    // role is null here because the enclosing row already supplies Role.RadioButton.
    // wrapContentSize then requiredSize centres a fixed 16dp box.
    val selectableModifier =
        Modifier.selectable(
            selected = selected,
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = null,
            onClick = onClick
        ).wrapContentSize(Alignment.Center, false)
            .requiredSize(RadioButtonSize)
    Canvas(modifier.then(selectableModifier)) {
        // Draw the radio button and the dot
        val strokeWidth = RadioStrokeWidth.toPx()
        // Half the stroke is subtracted so the stroke stays inside the bounds. For example, 16dp
        // gives 8dp minus 0.5dp, a radius of 7.5dp.
        drawCircle(
            radioColor.value,
            radius = (RadioButtonSize / 2).toPx() - strokeWidth / 2,
            style = Stroke(strokeWidth)
        )
        // Nothing is drawn while the animated radius is zero.
        if (dotRadius.value > 0.dp) {
            drawCircle(
                dotColor.value,
                dotRadius.value.toPx(),
                style = Fill
            )
        }
        if (innerCircleColor.value > 0.dp) {
            drawCircle(
                whiteColor,
                innerCircleColor.value.toPx(),
                style = Fill
            )
        }
    }
}

/**
 * The outer dot equals the full button size, so a selected dot covers the ring.
 */
private val RadioButtonSize = 16.dp
private val RadioButtonOuterDotSize = RadioButtonSize
private val RadioButtonInnerDotSize = 6.dp
private val RadioStrokeWidth = 1.dp

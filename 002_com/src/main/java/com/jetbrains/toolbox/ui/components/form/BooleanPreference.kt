/*
 * Renders an on/off preference as a Toggle followed by a label inside a Field, with an optional
 * description slot. The overload that takes strings wraps its text and description in Text
 * composables and passes them to the overload that takes composable slots. In the slot overload,
 * enabled sets the content alpha of the label and description and decides whether clicking the
 * label flips the value. No state is kept here: every change goes out through onChange, and the
 * caller must pass the new value back in.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.decorations.AlignableByBaseline
import org.jetbrains.crystal.geometry.unit

@Composable
fun BooleanPreference(
    text: String,
    description: String? = null,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = GatewayAwareFieldPaddings.current
) {
    // Delegates to the slot overload, so enabled keeps its default of true.
    BooleanPreference(
        value = value,
        onChange = onChange,
        modifier = modifier,
        toggleModifier = toggleModifier,
        paddings = paddings,
        label = { labelModifier ->
            Text(
                text = text,
                modifier = labelModifier
            )
        },
        description = description?.let {
            {
                Text(text = description)
            }
        })
}

@Composable
fun BooleanPreference(
    value: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = GatewayAwareFieldPaddings.current,
    label: @Composable (Modifier) -> Unit,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    // Remembered so one interaction source lasts across recompositions. Passing it to clickable
    // with indication null means a click on the label shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Applied to the label and the description only. The Toggle gets enabled directly instead.
    val finalAlpha = if (enabled) ContentAlpha.high else ContentAlpha.disabled
    Field(
        modifier = modifier,
        paddings = paddings,
        description = description?.let {
            {
                Column(
                    modifier = Modifier.padding(start = 4.unit),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    CompositionLocalProvider(LocalContentAlpha provides finalAlpha) {
                        description()
                    }
                }
            }
        }
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val labelModifier = Modifier
                .let {
                    // When disabled, the label gets no click handler and no hand cursor, only
                    // baseline alignment.
                    if (!enabled) return@let it

                    // A click sends the negation of the current value, so value true calls
                    // onChange(false). The toggle shows the change only once the caller stores it.
                    it.clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) { onChange(!value) }
                        .pointerHoverIcon(PointerIcon.Hand)
                }
                .alignByBaseline()

            // The label is aligned by baseline, and wrapping the Toggle lets the two line up
            // within the Row.
            AlignableByBaseline {
                Toggle(
                    value = value,
                    onChange = onChange,
                    modifier = toggleModifier,
                    enabled = enabled
                )
            }
            Spacer(Modifier.width(1.unit))
            CompositionLocalProvider(LocalContentAlpha provides finalAlpha) {
                label(labelModifier)
            }
        }
    }
}

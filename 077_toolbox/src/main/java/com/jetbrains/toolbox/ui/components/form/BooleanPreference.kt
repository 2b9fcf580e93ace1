/*
 * Renders a labeled boolean toggle inside a Field, where clicking either the toggle or its label
 * flips the value through the same onChange callback. The first overload wraps a plain description
 * string in Text and forwards to the second. The second lays out the toggle, a small spacer and
 * the label, which can carry context help, and puts any description in an indented column.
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
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.decorations.AlignableByBaseline
import org.jetbrains.crystal.geometry.unit

/**
 * This overload always passes a description, so the field always has one, and it never sets help
 * content.
 */
@Composable
fun BooleanPreference(
    text: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
    description: String
) = BooleanPreference(
    text = text,
    value = value,
    onChange = onChange,
    modifier = modifier,
    toggleModifier = toggleModifier,
    paddings = paddings,
    description = { Text(description) }
)

@Composable
fun BooleanPreference(
    text: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
    helpDescription: String? = null,
    helpContent: (@Composable () -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Remembered so the label's clickable keeps one interaction source across recompositions; with
    // indication set to null, clicks on the label show no visual feedback.
    val interactionSource = remember { MutableInteractionSource() }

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
                    description()
                }
            }
        },
        text = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier) {
                // Keyed on onChange and value so the lambda is rebuilt when either changes;
                // otherwise it would keep a stale value, for example sending true again after
                // value had already become true.
                val onClick = remember(onChange, value) { { onChange(!value) } }
                val textModifier = Modifier
                    .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .alignByBaseline()

                AlignableByBaseline {
                    Toggle(value, onChange, toggleModifier)
                }

                Spacer(Modifier.width(1.unit))
                // Without helpContent, helpDescription is ignored even if it is set.
                if (helpContent == null) {
                    Text(
                        text = text,
                        modifier = textModifier
                    )
                } else {
                    TextWithContextHelp(
                        text = text,
                        textModifier = textModifier,
                        helpDescription = helpDescription ?: "",
                        helpContent = helpContent,
                    )
                }
            }
        })
}

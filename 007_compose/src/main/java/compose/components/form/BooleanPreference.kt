/*
 * Renders a boolean setting as a toggle beside a clickable label, placed inside a Field with
 * optional description and optional inline help icon. The String overload only wraps its
 * description text and forwards to the full overload. There, the label is built as annotated text
 * whose placeholder is filled from a remembered inline-content map. Toggle and label both report
 * changes through onChange with the new value.
 */
package compose.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon.Companion as PointerIconDefaults
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.decorations.AlignableByBaseline
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.geometry.unit

/**
 * Convenience overload: the plain description text is shown through DescriptionEntry, and
 * everything else is passed on unchanged.
 */
@Composable
public fun BooleanPreference(
    text: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    paddings: PaddingValues? = defaultFieldPaddings,
    description: String,
) {
    BooleanPreference(text, value, onChange, paddings, description = { DescriptionEntry(description) })
}

@Composable
public fun BooleanPreference(
    text: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    paddings: PaddingValues? = defaultFieldPaddings,
    helpDescription: String? = null,
    helpContent: (@Composable () -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val size = contextHelpSize.sp
    // The map is remembered once for this call site; the square placeholder is contextHelpSize sp
    // on each side, and ContextHelp is drawn only when helpContent is non-null.
    val inlineContent = remember {
        mutableStateMapOf(
            "" to InlineTextContent(Placeholder(size, size, PlaceholderVerticalAlign.TextCenter)) {
                helpContent?.let { content -> ContextHelp(helpDescription ?: "", content = { content() }) }
            }
        )
    }
    val label = buildAnnotatedString {
        append(text)
        // The space and placeholder are added only with help content; the key given to
        // appendInlineContent must equal the map key above.
        if (helpContent != null) {
            append(" ")
            appendInlineContent("")
        }
    }

    Field(
        null,
        paddings,
        description = if (description == null) null else {
            { Column(Modifier.padding(start = 4.unit)) { description() } }
        }
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // AlignableByBaseline together with alignByBaseline on the label lines up the toggle
            // and text baselines within the Row.
            AlignableByBaseline { Toggle(value, onChange) }
            Spacer(Modifier.width(1.unit))
            Label(
                label,
                Modifier
                    .clickable { onChange(value.not()) }
                    .pointerHoverIcon(PointerIconDefaults.Hand)
                    .alignByBaseline(),
                inlineContent = inlineContent
            )
        }
    }
}

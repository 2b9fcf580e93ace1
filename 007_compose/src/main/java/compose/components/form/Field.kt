/*
 * Lays out a form field as a vertical stack: an optional label, a control row that holds the input
 * between optional leading and trailing actions, and an optional description. The string-based
 * overload wraps its texts in LabelEntry and DescriptionEntry and passes them to the slot-based
 * overload. The slot-based overload resolves the horizontal paddings into start and end values and
 * hands them to each section. The start padding doubles as the width of the leading-action slot,
 * so the input starts at the same offset as the label whether or not that slot exists. A
 * remembered hover flag controls whether the leading action is shown.
 */
package compose.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.platform.LocalLayoutDirection

import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.SecondaryText

import org.jetbrains.crystal.Label
import org.jetbrains.crystal.geometry.unit

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING

/**
 * A field with a text description and an optional text label.
 */
@Composable
fun Field(
    description: String,
    modifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
    label: String? = null,
    leadingAction: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    input: @Composable RowScope.() -> Unit
) {
    // This local shadows the String parameter. A null label becomes a null slot, so the slot-based
    // overload skips the label section entirely.
    val label = if (label == null) null else {
        {
            LabelEntry {
                Label(label)
            }
        }
    }
    Field(
        modifier = modifier,
        paddings = paddings,
        label = label,
        leadingAction = leadingAction,
        trailingAction = trailingAction,
        description = { DescriptionEntry(description) },
        input = input
    )
}

/**
 * A field with composable label and description slots.
 * The leading action is shown only while the pointer is over the field.
 */
@Composable
fun Field(
    modifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
    label: (@Composable () -> Unit)? = null,
    leadingAction: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    input: @Composable RowScope.() -> Unit
) {
    // Remembered so the hover flag survives recomposition. It only changes when a leadingAction
    // exists, because the pointer filter below is attached only in that case.
    val controlHover = remember { mutableStateOf(value = false) }

    // Only the vertical paddings are applied here. The horizontal ones are passed down so
    // FieldControl can use the start value as the leading slot's width. Both hover handlers return
    // true, and they are remembered per state object so the filter keeps stable lambdas.
    Column(
        modifier = modifier
            .padding(
                top = paddings.calculateTopPadding(),
                bottom = paddings.calculateBottomPadding()
            )
            .then(if (leadingAction == null) Modifier else
                Modifier.pointerMoveFilter(
                    onExit = remember(controlHover) { { controlHover.value = false; true } },
                    onEnter = remember(controlHover) { { controlHover.value = true; true } }
                )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Resolved against the current layout direction, so in a right-to-left layout the start
        // padding is the right-hand inset.
        val vs = paddings.calculateStartPadding(layoutDirection = LocalLayoutDirection.current)
        val ve = paddings.calculateEndPadding(layoutDirection = LocalLayoutDirection.current)

        if (label != null) {
            FieldLabel(
                paddings = PaddingValues(start = vs, end = ve),
                content = label
            )
        }

        // Hovering only affects this row: leadingActionVisible follows the flag that the column's
        // pointer filter sets.
        FieldControl(
            paddings = PaddingValues(start = vs, end = ve),
            leadingActionVisible = controlHover.value,
            leadingAction = leadingAction,
            trailingAction = trailingAction,
            input = input
        )

        if (description != null) {
            // The end padding here is a fixed 8.unit rather than ve, so a description can extend
            // further toward the end edge than the input row does.
            FieldDescription(
                paddings = PaddingValues(start = vs, end = 8.unit),
                description = description
            )
        }
    }
}

@Composable
private fun FieldLabel(paddings: PaddingValues, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.padding(paddingValues = paddings),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

@Composable
private fun FieldLabel(label: String, paddings: PaddingValues) {
    Column(
        modifier = Modifier.padding(paddingValues = paddings),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LabelEntry {
            Label(label)
        }
    }
}

/**
 * The start and end insets are spread across up to three inner rows. Together they take the place
 * of a single padded row.
 */
@Composable
private fun FieldControl(
    paddings: PaddingValues,
    leadingActionVisible: Boolean,
    leadingAction: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    input: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val vs = paddings.calculateStartPadding(layoutDirection = LocalLayoutDirection.current)
        val ve = paddings.calculateEndPadding(layoutDirection = LocalLayoutDirection.current)

        // The slot has a fixed width of vs whether or not it is visible. Fading the action in or
        // out therefore never shifts the input.
        if (leadingAction != null) {
            Row(
                modifier = Modifier.width(vs),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                FadeInOut(visible = leadingActionVisible) {
                    leadingAction()
                }
            }
        }

        // When there is a leading action, the input's start padding is 0 because the vs-wide slot
        // already provides the indent; otherwise the input gets vs. When there is a trailing
        // action, the input keeps a 3.unit gap and the trailing row carries ve; otherwise the
        // input takes ve itself.
        Row(
            modifier = Modifier.padding(
                start = if (leadingAction == null) vs else 0.unit,
                end = if (trailingAction == null) ve else 3.unit
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            input()
        }

        // The end inset moves onto the trailing action, so it sits at the same end offset the
        // input would reach without it.
        if (trailingAction != null) {
            Row(
                modifier = Modifier.padding(end = ve),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                trailingAction()
            }
        }
    }
}

@Composable
private fun FieldDescription(
    paddings: PaddingValues,
    description: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier.padding(paddingValues = paddings),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        description()
    }
}

/**
 * Shared row wrapper for the label and description entries. Only the padding differs between them.
 */
@Composable
private fun FieldEntry(paddings: PaddingValues = PaddingValues(), content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.padding(paddingValues = paddings),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        content()
    }
}

/**
 * Adds ENTRY_VERTICAL_PADDING below the label to separate it from the control row.
 */
@Composable
fun LabelEntry(content: @Composable RowScope.() -> Unit) {
    FieldEntry(
        paddings = PaddingValues(bottom = ENTRY_VERTICAL_PADDING),
        content = content
    )
}

@Composable
fun DescriptionEntry(paddings: PaddingValues = PaddingValues(top = ENTRY_VERTICAL_PADDING), content: @Composable RowScope.() -> Unit) {
    FieldEntry(
        paddings = paddings,
        content = content
    )
}

@Composable
fun DescriptionEntry(text: String, paddings: PaddingValues = PaddingValues(top = ENTRY_VERTICAL_PADDING)) = DescriptionEntry(paddings) {
    SecondaryText(text = text)
}

/**
 * The horizontal value becomes vs and ve in Field. The vertical value pads the top and bottom of
 * the whole column.
 */
val DefaultFieldPaddings = PaddingValues(
    horizontal = APP_HORIZONTAL_PADDING,
    vertical = 1.unit
)

val ENTRY_VERTICAL_PADDING = 0.75.unit

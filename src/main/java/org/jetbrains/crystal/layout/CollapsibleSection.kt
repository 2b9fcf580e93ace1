package org.jetbrains.crystal.layout

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

/**
 * A section whose [header] (with the expand arrow) opens and closes its [content]: a click on the
 * header asks [onExpandedChange] for the other state; the caller holds [expanded].
 */
@Composable
fun CollapsibleSection(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(modifier) {
        // The header has no text of its own to name it, so it is announced by its content.
        ColumnHeader(accessibleContent = "", clickable = true, expanded = expanded, onClick = { onExpandedChange(!expanded) }, titleContent = header)
        AnimatedVisibility(expanded, enter = defaultVerticalExpandTransition, exit = defaultVerticalShrinkTransition) {
            content()
        }
    }
}

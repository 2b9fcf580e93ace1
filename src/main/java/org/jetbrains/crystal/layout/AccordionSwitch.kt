/*
 * Stacks two slots in a top-start Column and switches between them by expanded: the expanded slot
 * is visible when it is true, and the optional collapsed slot when it is false. Both go through
 * FadeInOut with the same vertical expand and shrink transitions.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

@Composable
fun AccordionSwitch(
    modifier: Modifier = Modifier,
    expanded: Boolean = true,
    onAnimationStart: ((Boolean)->Unit)? = null,
    onAnimationEnd: ((Boolean)->Unit)? = null,
    collapsedContent: (@Composable () -> Unit)? = null,
    expandedContent: @Composable () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // Only this block receives onAnimationStart and onAnimationEnd, so transitions of the
        // collapsed block are not reported to those callbacks.
        FadeInOut(
            visible = expanded,
            enter = defaultVerticalExpandTransition,
            exit = defaultVerticalShrinkTransition,
            onAnimationStart = onAnimationStart,
            onAnimationEnd = onAnimationEnd
        ) {
            expandedContent()
        }

        // When collapsedContent is null, collapsing leaves only the expanded block, now with
        // visible false.
        if (collapsedContent != null)
            FadeInOut(
                visible = !expanded,
                enter = defaultVerticalExpandTransition,
                exit = defaultVerticalShrinkTransition,
            ) {
                collapsedContent()
            }
    }

}

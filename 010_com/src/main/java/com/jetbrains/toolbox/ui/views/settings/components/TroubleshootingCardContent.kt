/*
 * Renders an annotated troubleshooting text whose hover and click behaviour depend on where the
 * pointer sits over the laid-out text. The caller owns the MutableState holders, and invoking the
 * class builds a modifier that swaps the link colour, pointer icon and copy-button flag as the
 * pointer moves. Text's layout callback stores each layout in layoutResult, which both hover
 * hit-testing and the click handler read, so that state stays null until the first layout pass.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.ui.components.CopyToClipboardScope
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable

internal class TroubleshootingCardContent(
    private val troubleshootText: AnnotatedString,
    private val cursor: MutableState<PointerIcon>,
    private val layoutResult: MutableState<TextLayoutResult?>,
    private val color: MutableState<Color>,
    private val linkHoverColor: Color,
    private val copyButtonEnabledState: MutableState<Boolean>,
    private val linkColor: Color,
    private val jba: JetBrainsAccountProvider
) {

    @Composable
    operator fun invoke(scope: CopyToClipboardScope) {
        // Leaving the text resets all three states so nothing stays highlighted, and pointerInput
        // restarts its gesture coroutine only when the plain text string changes.
        val cardModifier = Modifier
            .cursor(cursor.value)
            .hoverable(
                onExit = remember(color, linkColor, cursor, copyButtonEnabledState) {
                    { color.value = linkColor; cursor.value = PointerIcon.Default; copyButtonEnabledState.value = false }
                },
                // Highlights the link and enables copying while the pointer is over the copy button
                onHover = remember(
                    layoutResult, troubleshootText, color, linkHoverColor, cursor, copyButtonEnabledState, linkColor
                ) {
                    { pos: Offset ->
                        if (copyButtonHovered(layoutResult.value, troubleshootText, pos)) {
                            color.value = linkHoverColor
                            cursor.value = PointerIcon.Hand
                            copyButtonEnabledState.value = true
                        } else {
                            // Same reset as onExit, so moving off the button while still over the
                            // text also disables copying.
                            color.value = linkColor
                            cursor.value = PointerIcon.Default
                            copyButtonEnabledState.value = false
                        }
                    }
                })
            .pointerInput(
                troubleshootText.text,
                troubleshootingCardClickHandler(troubleshootText, jba, scope, layoutResult)
            )

        // Remembered so the same callback instance survives recompositions.
        val layoutToLocalState = remember(layoutResult) {
            { layout: TextLayoutResult -> layoutResult.value = layout }
        }

        // Each relayout, for example after a width change, refreshes the stored layout used for
        // hit-testing.
        Text(
            text = troubleshootText,
            modifier = cardModifier,
            onTextLayout = layoutToLocalState
        )

    }
}

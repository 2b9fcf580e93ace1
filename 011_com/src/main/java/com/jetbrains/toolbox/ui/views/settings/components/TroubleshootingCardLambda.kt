/*
 * Renders troubleshooting text whose copy link reacts to the pointer, inside a copy-to-clipboard
 * scope. The hover handlers and the layout callback share state through the constructor's
 * MutableState objects: the text layout callback saves the latest TextLayoutResult, and the move
 * handler and the pointer-input block hit-test against it. Hovering the link sets color, cursor
 * and the copy-button flag, and leaving the text resets them. Each handler is cached in its own
 * replaceable group and rebuilt only when a value it captures changes.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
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

/**
 * Content of the troubleshooting card inside CopyToClipboard: the troubleshooting text whose
 * copy link changes color, cursor and copy-button state while hovered.
 */
internal class TroubleshootingCardLambda(
    private val troubleshootText: AnnotatedString,
    private val linkHoverColor: Color,
    private val linkColor: Color,
    private val cursor: MutableState<PointerIcon>,
    private val layoutResult: MutableState<TextLayoutResult?>,
    private val color: MutableState<Color>,
    private val copyButtonEnabledState: MutableState<Boolean>,
    private val jba: JetBrainsAccountProvider,
) : Function3<CopyToClipboardScope, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: CopyToClipboardScope, composer: Composer, changed: Int) {
        var dirty = changed
        if ((changed and 14) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Skip recomposition when the scope is unchanged and the composer allows skipping
        if ((dirty and 91) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Reading cursor.value during composition means a handler that changes the cursor
            // triggers recomposition with the new icon.
            val cursorModifier = Modifier.cursor(cursor.value)

            composer.startReplaceableGroup(1706250209)
            // The exit handler captures the link color, so it is rebuilt when that color changes.
            val exitInvalid = composer.changed(linkColor)
            var onExit = composer.rememberedValue()
            // The handler is built on first composition, when the slot is still empty, or after
            // linkColor changes.
            if (exitInvalid || onExit == Composer.Empty) {
                onExit = {
                    color.value = linkColor
                    cursor.value = PointerIcon.Default
                    copyButtonEnabledState.value = false
                }
                composer.updateRememberedValue(onExit)
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(1706236915)
            // The non-short-circuit or makes all three changed() calls run on every composition,
            // so the slots they use stay in the same order.
            val invalid = composer.changed(troubleshootText) or composer.changed(linkHoverColor) or
                composer.changed(linkColor)
            var onMove = composer.rememberedValue()
            if (invalid || onMove == Composer.Empty) {
                onMove = { offset: Offset ->
                    val hit = copyButtonHovered(layoutResult.value, troubleshootText, offset)
                    if (hit) {
                        // For example, moving onto the link gives the hover color, a hand cursor
                        // and an enabled copy button. Moving off it restores the same values the
                        // exit handler sets.
                        color.value = linkHoverColor
                        cursor.value = PointerIcon.Hand
                        copyButtonEnabledState.value = true
                    } else {
                        color.value = linkColor
                        cursor.value = PointerIcon.Default
                        copyButtonEnabledState.value = false
                    }
                }
                composer.updateRememberedValue(onMove)
            }
            composer.endReplaceableGroup()

            val modifier = cursorModifier
                .hoverable(onExit = onExit as () -> Unit, onMove = onMove as (Offset) -> Unit)
                .pointerInput(
                    troubleshootText.text,
                    TroubleshootingCardPointerBlock(troubleshootText, jba, scope, layoutResult)
                )

            composer.startReplaceableGroup(1706262998)
            var onTextLayout = composer.rememberedValue()
            // No change check is needed because the callback captures only layoutResult, so it is
            // built once.
            if (onTextLayout == Composer.Empty) {
                onTextLayout = { result: TextLayoutResult ->
                    layoutResult.value = result
                }
                composer.updateRememberedValue(onTextLayout)
            }
            composer.endReplaceableGroup()

            // Each layout pass calls onTextLayout, which keeps layoutResult current for
            // hit-testing.
            Text(
                text = troubleshootText,
                modifier = modifier,
                onTextLayout = onTextLayout as (TextLayoutResult) -> Unit,
            )
        }
    }
}

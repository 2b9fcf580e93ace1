/*
 * Builds a dialog body as an object that implements a composable function, so callers can pass an
 * instance wherever a `@Composable () -> Unit` slot is expected. When invoked, it stacks up to
 * three sections in a padded VerticalZebra: the title if one was given, a scrollable content area,
 * and a footer. Every constructor value is captured once and only read inside invoke. The button
 * labels, the enabled and danger flags and the three State-wrapped action delegates are not read
 * here; they are handed unchanged to DialogFooterContent, which receives the current State
 * objects.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Body of the dialog: optional title, scrollable content and footer with buttons.
 * @param titleContent -- optional title, rendered in bold body text
 */
internal class DialogBodyContent(
    private val titleContent: @Composable (() -> Unit)?,
    private val windowsSize: DpSize,
    private val content: @Composable () -> Unit,
    private val footerContent: @Composable () -> Unit,
    private val primaryButton: String,
    private val enabled: Boolean,
    private val danger: Boolean,
    private val currentOnPrimaryActionDelegate: State<(EventGenerator) -> Unit>,
    private val middleButton: String,
    private val currentOnMiddleActionDelegate: State<(EventGenerator) -> Unit>,
    private val dismissButton: String,
    private val currentOnDismissActionDelegate: State<(EventGenerator) -> Unit>,
) : @Composable () -> Unit {
    /**
     * The title slot is nullable, so the title section is skipped entirely when no title is given,
     * leaving only content and footer.
     */
    @Composable
    override fun invoke() {
        // The content's height is capped at 60% of windowsSize.height, so a 800.dp-tall window
        // allows at most 480.dp before the content scrolls. The footer sits in its own nested
        // VerticalZebra with tighter spacing and a top padding of 1.unit.
        VerticalZebra(
            verticalSpacing = 1.5.unit,
            modifier = Modifier.padding(2.75.unit),
        ) {
            // render title if exist
            titleContent?.let { title ->
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
                    DialogTitleContent(title),
                )
            }

            // render content
            VerticalScrollableLayout(
                Modifier.fillMaxWidth()
                    .requiredHeightIn(max = windowsSize.height * 0.6f),
                content = DialogContentLambda(content),
            )
            // render footer
            VerticalZebra(
                verticalSpacing = 1.unit,
                modifier = Modifier.padding(top = 1.unit),
                content = DialogFooterContent(
                    content = footerContent,
                    primaryButton = primaryButton,
                    enabled = enabled,
                    danger = danger,
                    currentOnPrimaryActionDelegate = currentOnPrimaryActionDelegate,
                    middleButton = middleButton,
                    currentOnMiddleActionDelegate = currentOnMiddleActionDelegate,
                    dismissButton = dismissButton,
                    currentOnDismissActionDelegate = currentOnDismissActionDelegate,
                ),
            )
        }
    }
}

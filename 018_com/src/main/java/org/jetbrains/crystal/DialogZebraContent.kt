/*
 * Composes the dialog's three sections in order: an optional title, the scrollable body, and a
 * footer block. When a title is given, it gets bold body1 as its default text style. The body's
 * height is capped using the window size passed in. The button and footer arguments go straight to
 * DialogFooterContent inside its own VerticalZebra, which has a 1-unit gap and 1-unit top padding.
 */
package org.jetbrains.crystal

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

internal class DialogZebraContent(
    private val titleContent: (@Composable () -> Unit)?,
    private val windowsSize: DpSize,
    private val content: @Composable () -> Unit,
    private val footerContent: (@Composable () -> Unit)?,
    private val primaryButton: String,
    private val enabled: Boolean,
    private val danger: Boolean,
    private val currentOnPrimaryAction: State<(EventGenerator)->Unit>,
    private val dismissButton: String?,
    private val currentOnDismissAction: State<(EventGenerator)->Unit>,
) {
    @Composable
    fun Content() {
        // A null titleContent emits nothing, so the body becomes the first child of the outer
        // zebra.
        titleContent?.let { title ->
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body1.copy(
                    fontWeight = FontWeight.Bold
                )
            ) {
                title()
            }
        }
        // The body scrolls once it would take more than 60% of the window height.

        VerticalScrollableLayout(
            modifier = Modifier.fillMaxWidth().requiredHeightIn(max = windowsSize.height * 0.6f)
        ) {
            // Example: an 800 dp window height gives a 480 dp cap. Only a maximum is set, so a
            // shorter body keeps its own height and is not stretched.
            content()
        }

        // The footer gets its own zebra, so its 1-unit gap between the button row and the footer
        // text is separate from the outer 1.5-unit gap set in DialogBodyContent.
        VerticalZebra(
            verticalGap = 1.unit,
            modifier = Modifier.padding(top = 1.unit)
        ) {
            DialogFooterContent(
                footerContent,
                primaryButton,
                enabled,
                danger,
                currentOnPrimaryAction,
                dismissButton,
                currentOnDismissAction
            ).Content()
        }
    }
}

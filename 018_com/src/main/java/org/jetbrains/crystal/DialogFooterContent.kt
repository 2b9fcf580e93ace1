/*
 * Draws a dialog's button row and its optional footer. The row always holds the primary button,
 * tagged for tests. A dismiss button follows after a 1-unit spacer only when dismissButton text is
 * given. Both clicks report EventGenerator.Mouse to whatever callback their State currently holds.
 * When footerContent is present, it is drawn after the row with body2 as its default text style.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.jetbrains.crystal.geometry.unit

internal class DialogFooterContent(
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
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Remembered per State object, so the lambda stays the same across recompositions.
            // Reading .value at click time still picks up a newly supplied callback.
            val primaryClick = remember(currentOnPrimaryAction) {
                {
                    currentOnPrimaryAction.value.invoke(EventGenerator.Mouse)
                }
            }
            Button(
                text = primaryButton,
                enabled = enabled,
                isDefault = true,
                danger = danger,
                onClick = primaryClick,
                modifier = Modifier.testTag(DialogTestTags.primaryButton)
            )

            // A null dismiss label means no dismiss button and no spacer. The primary button then
            // stands alone at the start of the row.
            if (null != dismissButton) {
                Spacer(Modifier.width(1.unit))
                val dismissClick = remember(currentOnDismissAction) {
                    {
                        currentOnDismissAction.value.invoke(EventGenerator.Mouse)
                    }
                }
                // The enabled and danger flags apply only to the primary button. The dismiss
                // button is given neither, only isDismiss.
                Button(
                    text = dismissButton,
                    onClick = dismissClick,
                    isDismiss = true,
                    modifier = Modifier.testTag(DialogTestTags.secondaryButton)
                )
            }
        }

        // This is emitted outside the Row, so its placement relative to the buttons is set by the
        // caller's layout, which is a VerticalZebra in DialogZebraContent.
        if (null != footerContent) {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body2
            ) {
                footerContent()
            }
        }
    }
}

/*
 * Lays out a dialog's body by wrapping all of the dialog's parts in a padded VerticalZebra with a
 * 1.5-unit gap. Every constructor argument is passed unchanged, and in the same order, to
 * DialogZebraContent, whose Content() draws the sections.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Keeps the dialog's inputs only so that Content() can forward them. The two actions arrive as
 * State objects, so the callback read at click time is the latest one supplied.
 */
internal class DialogBodyContent(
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
        // The 2.75-unit padding surrounds the whole zebra, so the title, body and footer share one
        // inset.
        VerticalZebra(verticalGap = 1.5.unit, modifier = Modifier.padding(2.75.unit)) {

            DialogZebraContent(
                titleContent,
                windowsSize,
                content,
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

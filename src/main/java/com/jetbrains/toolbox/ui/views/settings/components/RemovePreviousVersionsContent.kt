/*
 * Shows a link for removing previous tool versions, followed by the backup disk usage as secondary
 * text. The link only sets the shared dialogState to true, and whatever observes that state
 * decides what to show. As an AnimatedVisibilityScope extension, it can only be called inside
 * AnimatedVisibility content.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

@Composable
fun AnimatedVisibilityScope.RemovePreviousVersionsContent(
    i18n: I18n,
    dialogState: MutableState<Boolean>,
    humanizedBackupDiskUsage: String,
) {
    // Top alignment lines up the top edges of the link and the size text when their heights
    // differ.
    Row(
        verticalAlignment = Alignment.Top
    ) {
        // Opens the confirmation dialog
        LinkButton(
            text = i18n.tr("Remove the previous versions\u2026"),
            onClick = { dialogState.value = true },
        )

        // A fixed 0.75-unit gap separates the link from the size text.
        Spacer(Modifier.width(0.75.unit))

        // The size string is shown exactly as passed, so formatting is the caller's job.
        SecondaryText(humanizedBackupDiskUsage)
    }
}

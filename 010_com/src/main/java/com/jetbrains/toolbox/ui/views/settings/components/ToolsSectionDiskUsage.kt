/*
 * Renders the disk-usage row of the tools settings section: a box that switches, with a fade,
 * between a "removing previous versions" content and a removal-prompt content, based on
 * state.diskUsage.removingPreviousVersions. A remembered boolean decides whether a confirmation
 * dialog is shown, and that flag is also handed to the prompt content.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.Dialog as GatewayAwareDialog
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

@Composable
fun ColumnScope.ToolsSectionDiskUsage(
    i18n: I18n,
    model: SettingsViewModel.Tools,
    state: SettingsViewState.Tools,
    humanizedBackupDiskUsage: String,
) {
    // Remembered so the flag survives recomposition; it starts false, so no dialog appears until
    // the flag is set.
    val dialogState = remember { mutableStateOf(false) }
    if (dialogState.value) {
        // Both buttons clear the flag, so the dialog leaves composition on the next recomposition;
        // only Remove also calls cleanBackups.
        GatewayAwareDialog(
            title = i18n.tr("Are you sure you want to remove the previous versions of tools?"),
            primaryButtonLabel = i18n.tr("Remove"),
            onPrimaryButtonClicked = {
                dialogState.value = false
                model.cleanBackups()
            },
            dialogTitle = i18n.tr("Confirm Removal"),
            dismissButtonLabel = i18n.tr("Cancel"),
            onDismissRequest = {
                dialogState.value = false
            })
    }

    // The minimum height keeps the row from collapsing while its contents swap.
    Box(
        modifier = Modifier.heightIn(min = 3.unit),
        contentAlignment = Alignment.CenterStart
    )
    {

        FastFadeInOut(
            visible = state.diskUsage.removingPreviousVersions,
            content = removingPreviousVersionsContent(i18n)
        )

        // This condition is the negation of the one above, so exactly one of the two contents is
        // marked visible at any time.
        FastFadeInOut(
            visible = !state.diskUsage.removingPreviousVersions,
            content = removeConfirmationContent(i18n, dialogState, humanizedBackupDiskUsage)
        )

    }
}

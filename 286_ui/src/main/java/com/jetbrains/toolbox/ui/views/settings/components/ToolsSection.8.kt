package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.LayoutDirection
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.HSpacer

// Hides the previous-versions cleanup confirmation dialog.
private fun dismissPreviousVersionsDialog(dialogState: MutableState<Boolean>, event: EventGenerator) {
    // Only closes the dialog by resetting the shared state; no removal is started here.
    dialogState.value = false
}

// Body text of the previous-versions cleanup confirmation dialog.
@Composable
private fun PreviousVersionsCleanupMessage(i18n: I18n) {
    Text(i18n.tr("Are you sure you want to remove previous versions of the tools?"))
}

// Field with the cleanup link, indented further when requested.
@Composable
private fun AnimatedVisibilityScope.PreviousVersionsCleanupContent(layoutDirection: LayoutDirection,  indented: Boolean,  state: SettingsViewState.Tools,  i18n: I18n,  humanizedBackupDiskUsage: String,  dialogState: MutableState<Boolean>) {
    // Start and end are resolved from the layout direction, so in right-to-left layouts the indent
    // lands on the right.
    val startPadding = DefaultFieldPaddings.calculateStartPadding(layoutDirection)
    // Only the start side takes the extra 4 units when indented, so the link lines up under a
    // parent field while the end padding stays the default.
    val indentPadding = if (indented) 4.unit else 0.unit
    Field(paddings = PaddingValues(start = startPadding + indentPadding, top = 0.5.unit, end = DefaultFieldPaddings.calculateEndPadding(layoutDirection), bottom = 0.5.unit)) {
        val removingPreviousVersions = state.diskUsage.removingPreviousVersions
        val linkText = i18n.tr("Clean up previous versions\u2026")
        val helpTitle = i18n.tr("More on previous versions")
        val helpText = i18n.tr("Previous versions of tools are kept on disk to enable instant rollback. Deleting them can free up some space.")
        DiskUsageActionRow(linkText, onClick = click@{
            // A click only opens the confirmation dialog; nothing is removed from this handler.
            dialogState.value = true
        }, helpTitle, helpText, removingPreviousVersions, humanizedBackupDiskUsage)
    }
}

// Shown while the removal is in progress.
@Composable
private fun AnimatedVisibilityScope.DiskUsageRemovingIndicator(i18n: I18n) {
    Loader {
        SecondaryText(i18n.tr("Removing\u2026"))
    }
}

// Action link, optional size label and context help.
@Composable
private fun AnimatedVisibilityScope.DiskUsageActionContent(linkText: String,  onClick: () -> Unit,  sizeText: String?,  helpTitle: String,  helpText: String) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Link(linkText, onClick = onClick)
        // With a null size, both the spacer and the label are dropped, leaving just the 1-unit gap
        // between the link and the help icon.
        if (sizeText != null) {
            HSpacer(0.75.unit)
            SecondaryText(sizeText, style = MaterialTheme.typography.body1)
        }
        HSpacer(1.unit)
        ContextHelp(helpTitle) {
            Text(helpText)
        }
    }
}

/*
 * Shows a red-bordered dialog for a project whose path no longer exists, letting the user remove
 * it from the list or cancel. A null state renders nothing. Both buttons call dismiss, so the
 * caller can clear the state it passed in.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.border
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun NonExistentProjectDialog(state: NonExistentProjectDialogState?, markHidden: (projectId: ProjectId, hidden: Boolean) -> Unit, dismiss: () -> Unit) {
    if (state == null) {
        return
    }
    val i18n = LocalI18n.current
    // "Remove from list" marks the project hidden with true and then dismisses, while Cancel only
    // dismisses.
    Dialog(
        titleContent = { Text(i18n.tr("Project path does not exist")) },
        primaryButton = i18n.tr("Remove from list"),
        onPrimaryAction = { markHidden(state.projectId, true); dismiss() },
        dismissButton = i18n.tr("Cancel"),
        onDismissAction = { dismiss() },
        modifier = Modifier.border(1.5.dp, CrystalPalette.Statuses.red.current, DialogShape())
    ) {
        // The {{path}} placeholder is filled from state.path through the named translation
        // argument.
        Text(i18n.tr("The path {{path}} does not exist.\nIf it is on a removable or network drive, please ensure the drive is connected.", "path" to state.path))
    }

}

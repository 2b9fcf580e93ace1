/*
 * Shows a red-bordered dialog saying a project cannot be found at the given path and offers to
 * remove it or close. Nothing renders while hidden. The confirm action calls onRemove and then
 * onDismiss, while closing calls only onDismiss.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import androidx.compose.foundation.border
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog

import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun NonExistentWorkspaceDialog(
    visible: Boolean,
    path: String,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {

    // An early return means the caller alone decides visibility, and no dialog state is kept here.
    if (visible.not()) return

    val i18n: I18n = LocalI18n.current
    Dialog(
        i18n.tr("Remove from Toolbox App"),
        {
            // onRemove runs before onDismiss, so one click both removes the project and closes the
            // dialog.
            onRemove.invoke()
            onDismiss.invoke()
        },
        Modifier.border(1.5.dp, color = CrystalPalette.Statuses.red.current, shape = DialogShape()),
        closeText = i18n.tr("Close"),
        onClose = { onDismiss.invoke() },
        header = { Text(i18n.tr("Project not found")) },
        content = { Text(i18n.tr("Project cannot be found at {{path}}.\nIt may have been moved or deleted. If it is on a removable drive or network location, make sure that location is available and try again. Otherwise, remove the project from Toolbox App.", "path" to path)) }
    )
}

/*
 * Asks the user to confirm leaving the organization. Both buttons convert the dialog's callback
 * argument with toFusUIGenerator and report it through onDismissAction. Both handlers are
 * remembered and keyed on the callbacks, so Dialog gets the same lambda instances until a callback
 * changes.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import androidx.compose.material.Text
import com.jetbrains.toolbox.ui.components.Dialog

@Composable
fun LeavingEnterpriseDialog(
    onPrimaryAction: () -> Unit,
    onDismissAction: (FusEnums.UIGenerator) -> Unit,
) {
    Dialog(
        primaryButton = LocalI18n.current.tr("Leave"),
        onPrimaryAction = remember(onPrimaryAction, onDismissAction) {
            {
                // The leave action runs first, then the dialog closing is reported.
                onPrimaryAction()
                onDismissAction(it.toFusUIGenerator())
            }
        },
        titleContent = { Text(LocalI18n.current.tr("Leaving Organization")) },
        dismissButton = LocalI18n.current.tr("Cancel"),
        onDismissAction = remember(onDismissAction) {
            {
                // Cancel only reports the dismissal and does not call onPrimaryAction.
                onDismissAction(it.toFusUIGenerator())
            }
        }
    ) { Text(LocalI18n.current.tr("Are you sure you want to leave the organization?")) }
}

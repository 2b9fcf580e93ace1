/*
 * Shows the dialog that comes before a restart to finish an update. When any tools are being
 * modified, it only informs the user and offers a single OK button. Otherwise it states how many
 * active connections the restart will end and offers Restart Now and Cancel. Each count both
 * selects a plural form and fills the message's number.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.EventGenerator

@Composable
fun RestartToUpdateDialog(
    activeConnectionsCount: Int,
    nonIdleToolsCount: Int,
    onRestart: (EventGenerator) -> Unit,
    onCancel: (EventGenerator) -> Unit
) {
    val i18n = LocalI18n.current
    // Modifications take precedence. When both counts are positive, only the modification message
    // shows, and no restart can be chosen.
    if (nonIdleToolsCount > 0) {
        val dialogText = i18n.trn(
            "{0,number,integer} tool is being modified. You will be able to update the Toolbox App once the modification is complete.",
            "{0,number,integer} tools are being modified. You will be able to update the Toolbox App once all modifications are complete.",
            nonIdleToolsCount.toLong(),
            nonIdleToolsCount,
        )
        Dialog(
            primaryButton = i18n.tr("OK"),
            onPrimaryAction = onCancel,
        ) {
            Text(dialogText)
        }
    } else {
        // Zero connections get their own unpluralized message, since there is no count to report.
        val dialogText = if (activeConnectionsCount == 0) {
            i18n.tr("You can safely restart the Toolbox App to complete the update.")
        } else {
            i18n.trn(
                "You currently have {0,number,integer} active connection. It will be terminated when the Toolbox App restarts to complete the update. Do you want to continue?",
                "You currently have {0,number,integer} active connections. They will be terminated when the Toolbox App restarts to complete the update. Do you want to continue?",
                activeConnectionsCount.toLong(),
                activeConnectionsCount
            )
        }
        Dialog(
            primaryButton = i18n.tr("Restart Now"),
            onPrimaryAction = onRestart,
            dismissButton = i18n.tr("Cancel"),
            onDismissAction = onCancel,
        ) {
            Text(dialogText)
        }
    }
}

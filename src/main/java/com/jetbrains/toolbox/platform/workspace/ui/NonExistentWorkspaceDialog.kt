/*
 * Shows a dialog for a project whose path cannot be found, offering removal or closing. Nothing is
 * composed while visible is false. Each button calls back into the caller, and the removal button
 * also closes the dialog.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.EventGenerator

@Composable
fun NonExistentWorkspaceDialog(
    visible: Boolean,
    path: String,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With this early return, the remembered handlers are dropped while the dialog is hidden and
    // built again when it reappears.
    if (!visible) return
    val i18n = LocalI18n.current
    val title = i18n.tr("Remove from Toolbox App")
    val cancelTitle = i18n.tr("Close")
    // Keyed on both callbacks, so the handler is rebuilt whenever either one changes; the event
    // argument is ignored.
    val onConfirm =
        remember(onRemove, onDismiss) {
            { _: EventGenerator ->
                onRemove()
                // onDismiss runs after onRemove, so the dialog is hidden once removal has been
                // requested.
                onDismiss()
            }
        }
    val onDismissOverride = remember(onDismiss) { { _: EventGenerator -> onDismiss() } }
    // The {{path}} placeholder in the body text is filled from the path argument through the named
    // pair passed to tr.
    Dialog(
        primaryButton = title,
        onPrimaryAction = onConfirm,
        // The danger style sets the removal button apart from Close.
        danger = true,
        dismissButton = cancelTitle,
        onDismissAction = onDismissOverride,
        titleContent = {
            Text(
                text = i18n.tr("Project not found"),
            )
        },
        content = {
            Text(
                text =
                    i18n.tr(
                        "Project cannot be found at {{path}}.\n" +
                            "It may have been moved or deleted. " +
                            "If it is on a removable drive or network location, " +
                            "make sure that location is available and try again. " +
                            "Otherwise, remove the project from Toolbox App.",
                        "path" to path,
                    ),
            )
        },
    )
}

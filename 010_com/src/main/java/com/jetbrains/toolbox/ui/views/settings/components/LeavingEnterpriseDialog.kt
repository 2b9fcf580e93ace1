package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.GatewayAwareDialog

@Composable
fun LeavingEnterpriseDialog(
    onPrimaryAction: () -> Unit,
    onDismissAction: (FusEnums.UIGenerator) -> Unit,
) {
    // Both click handlers are remembered and keyed on the callbacks they capture, so new lambdas
    // are built only when a callback changes.
    GatewayAwareDialog(
        dialogText = LocalI18n.current.tr("Are you sure you want to leave the organization?"),
        primaryButtonTitle = LocalI18n.current.tr("Leave"),
        onPrimaryButtonClick = remember(onPrimaryAction, onDismissAction) {
            {
                // The leave action runs before dismissal. The dismiss callback receives the click
                // argument converted by toFusUIGenerator.
                onPrimaryAction()
                onDismissAction(it.toFusUIGenerator())
            }
        },
        dialogTitle = LocalI18n.current.tr("Leaving Organization"),
        cancelButtonTitle = LocalI18n.current.tr("Cancel"),
        onCancelButtonClick = remember(onDismissAction) {
            {
                onDismissAction(it.toFusUIGenerator())
            }
        }
    )
}

/*
 * Shows a confirmation dialog for leaving the organization, with Leave and Cancel buttons whose
 * title, text and labels come from the current I18n translator.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import org.jetbrains.crystal.Dialog as GatewayAwareDialog

@Composable
internal fun LeavingEnterpriseDialog(onPrimaryAction: () -> Unit, onDismissAction: (FusEnums.UIGenerator) -> Unit) {
    val i18n = LocalI18n.current
    // Both buttons report to onDismissAction with the dialog's callback argument converted by
    // toFusUIGenerator; Leave runs onPrimaryAction first, so the caller's action happens before
    // the dismissal is reported.
    GatewayAwareDialog(
        text = i18n.tr("Are you sure you want to leave the organization?"),
        primaryButtonLabel = i18n.tr("Leave"),
        isDangerousPrimaryAction = false,
        onPrimaryAction = {
            onPrimaryAction()
            onDismissAction(it.toFusUIGenerator())
        },
        title = i18n.tr("Leaving Organization"),
        secondaryButtonLabel = i18n.tr("Cancel"),
        onSecondaryAction = {
            onDismissAction(it.toFusUIGenerator())
        }
    )
}

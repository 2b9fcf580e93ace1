/*
 * Shows an alert dialog whose composable is picked by alert level, with info, warning and error
 * each mapped to their own dialog. Every branch builds its title from the provider name and the
 * localized title, and lists the content trees with an action handler that does nothing. Only the
 * info branch has to adapt the OK callback.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.EventGenerator

@Composable
fun AlertDialog(
    alertLevel: AlertLevel,
    providerName: String?,
    title: LocalizableString,
    content: List<DescriptionTree>,
    okButtonText: LocalizableString,
    onOkClick: () -> Unit,
) {
    // Read once from the composition local so that every branch localizes with the same instance.
    val i18n = LocalI18n.current

    when (alertLevel) {
        // Dialog's callback takes an EventGenerator, so onOkClick is wrapped to fit it; keying
        // remember on onOkClick rebuilds the wrapper only when the callback changes.
        AlertLevel.INFO -> Dialog(
            okButtonText.localize(i18n),
            remember(onOkClick) { { _: EventGenerator -> onOkClick() } },
            title = { Text(prefixedDialogTitle(providerName = providerName, title = title.localize(i18n))) },
            content = { DescriptionList(descriptionTrees = content, onActionPerformed = remember { { } }) }
        )

        AlertLevel.WARNING -> WarningDialog(
            onOkClick,
            title = { Text(prefixedDialogTitle(providerName = providerName, title = title.localize(i18n))) },
            actionButtonText = okButtonText,
            content = { DescriptionList(descriptionTrees = content, onActionPerformed = remember { { } }) }
        )

        AlertLevel.ERROR -> ErrorDialog(
            onOkClick,
            title = { Text(prefixedDialogTitle(providerName = providerName, title = title.localize(i18n))) },
            actionButtonText = okButtonText,
            content = { DescriptionList(descriptionTrees = content, onActionPerformed = remember { { } }) }
        )

        // Any other level shows no dialog.
        else -> {}
    }
}

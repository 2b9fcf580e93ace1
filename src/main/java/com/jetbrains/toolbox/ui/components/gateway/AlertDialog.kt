/*
 * Shows one alert as a dialog whose look is picked by the alert level. Each shown dialog puts the
 * localized title, passed through prefixedDialogTitle with the provider name, above a
 * DescriptionList of the content, and its single button calls onOkClick.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog

@Composable
fun AlertDialog(
    alertLevel: AlertLevel,
    providerName: String?,
    title: LocalizableString,
    content: List<DescriptionTree>,
    okButtonText: LocalizableString,
    onOkClick: () -> Unit,
) {
    val i18n = LocalI18n.current

    when (alertLevel) {
        AlertLevel.ERROR -> ErrorDialog(
            close = onOkClick,
            title = { Text(prefixedDialogTitle(providerName, title.localize(i18n))) },
            actionText = okButtonText,
            content = { DescriptionList(content) }
        )

        AlertLevel.WARNING -> WarningDialog(
            close = onOkClick,
            title = { Text(prefixedDialogTitle(providerName, title.localize(i18n))) },
            actionText = okButtonText,
            content = { DescriptionList(content) }
        )

        // Unlike the error and warning dialogs, the generic Dialog takes its button text already
        // localized.
        AlertLevel.INFO -> Dialog(
            primaryButton = okButtonText.localize(i18n),
            onPrimaryAction = remember(onOkClick) { { onOkClick() } },
            titleContent = { Text(prefixedDialogTitle(providerName, title.localize(i18n))) },
            content = { DescriptionList(content) }
        )

        else -> {}
    }
}

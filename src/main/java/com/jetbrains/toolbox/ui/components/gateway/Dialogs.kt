package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog

/**
 * A dialog's title led by the name of the provider that asks, when there is one.
 */
fun prefixedDialogTitle(providerName: String?, title: String): String =
    if (providerName == null) title else "$providerName: $title"

/**
 * Asks a yes-or-no question: the OK button answers true, Cancel (or closing the dialog) false.
 */
@Composable
fun ConfirmationDialog(
    okText: String = LocalI18n.current.tr("OK"),
    cancelText: String = LocalI18n.current.tr("Cancel"),
    onAnswer: (Boolean) -> Unit,
    title: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Dialog(
        primaryButton = okText,
        onPrimaryAction = { onAnswer(true) },
        dismissButton = cancelText,
        onDismissAction = { onAnswer(false) },
        titleContent = title,
        content = content
    )
}

/**
 * Reports a failure; its one button closes it.
 */
@Composable
fun ErrorDialog(
    close: () -> Unit,
    title: (@Composable () -> Unit)? = null,
    actionText: LocalizableString? = null,
    content: @Composable () -> Unit,
) {
    Dialog(
        primaryButton = actionText?.localize(LocalI18n.current) ?: LocalI18n.current.tr("Close"),
        onPrimaryAction = { close() },
        danger = true,
        titleContent = title,
        content = content
    )
}

/**
 * Warns; its one button closes it.
 */
@Composable
fun WarningDialog(
    close: () -> Unit,
    title: (@Composable () -> Unit)? = null,
    actionText: LocalizableString? = null,
    content: @Composable () -> Unit,
) {
    Dialog(
        primaryButton = actionText?.localize(LocalI18n.current) ?: LocalI18n.current.tr("Close"),
        onPrimaryAction = { close() },
        titleContent = title,
        content = content
    )
}

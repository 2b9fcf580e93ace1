/*
 * Picks a dialog for an alert level and composes it with shared pieces: a header titled by
 * prefixedDialogTitle from the provider name and the localized title, and a DescriptionList whose
 * entries run their own action when clicked. ERROR and WARNING hand the unlocalized button text to
 * their dialogs, while INFO localizes it before passing it to the generic Dialog.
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

/**
 * AlertDialog can show different UI components according to a provided AlertLevel
 */
@Composable
fun AlertDialog(
    alertLevel: AlertLevel,
    providerName: String?,
    title: LocalizableString,
    content: List<DescriptionTree>,
    okButtonText: LocalizableString,
    onOkClick: () -> Unit
) {
    // Read once here so every branch localizes against the same composition-local i18n.
    val i18n = LocalI18n.current
    // Levels other than ERROR, WARNING and INFO hit the empty else branch, so nothing is shown and
    // onOkClick cannot be triggered.
    when (alertLevel) {
        // Clicking a description entry calls its action's execute directly, separately from
        // onOkClick.
        AlertLevel.ERROR -> ErrorDialog(
            onOkClick,
            header = {
                Text(
                    prefixedDialogTitle(
                        providerName,
                        title.localize(i18n)
                    )
                )
            },
            okButtonText = okButtonText,
            description = {
                DescriptionList(description = content) { it.action.execute() }
            },
        )

        // Same wiring as the ERROR branch, only with WarningDialog.
        AlertLevel.WARNING -> WarningDialog(
            onOkClick,
            header = {
                Text(
                    prefixedDialogTitle(
                        providerName,
                        title.localize(i18n)
                    )
                )
            },
            okButtonText = okButtonText,
            description = {
                DescriptionList(description = content) { it.action.execute() }
            },
        )

        // Dialog's click handler takes one argument, which is ignored; remember keyed on onOkClick
        // reuses the wrapper lambda across recompositions until a different callback arrives.
        AlertLevel.INFO -> Dialog(
            buttonText = okButtonText.localize(i18n),
            onButtonClick = remember(onOkClick) { { _ -> onOkClick() } },
            header = {
                Text(
                    prefixedDialogTitle(
                        providerName,
                        title.localize(i18n)
                    )
                )
            },
            description = {
                DescriptionList(description = content) { it.action.execute() }
            },
        )

        else -> {}
    }
}

/*
 * Shows a modal alert whose frame depends on the alert level. INFO uses the generic Dialog,
 * WARNING and ERROR use their own dialogs, and any other level renders nothing. Each shown variant
 * prefixes the title with the provider name and lists the content as descriptions whose link
 * clicks do nothing.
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
import org.jetbrains.crystal.EventGenerator

@Composable
fun AlertDialog(
  alertLevel: AlertLevel,
  providerName: String?,
  title: LocalizableString,
  content: List<DescriptionTree>,
  okButtonText: LocalizableString,
  onOkClick: () -> Unit
) {
  val i18n = LocalI18n.current
  when (alertLevel) {
    AlertLevel.INFO ->
      Dialog(
        okButtonText = okButtonText.localize(i18n),
        onOkClick = remember(onOkClick) { { _: EventGenerator -> onOkClick() } },
        title = { Text(prefixedDialogTitle(providerName, title.localize(i18n))) }
      ) {
        DescriptionList(content, onLinkClick = remember { {} })
      }

    AlertLevel.WARNING ->
      WarningDialog(
        okButtonText = okButtonText,
        onDismiss = onOkClick,
        title = { Text(prefixedDialogTitle(providerName, title.localize(i18n))) }
      ) {
        DescriptionList(content, onLinkClick = remember { {} })
      }

    AlertLevel.ERROR ->
      ErrorDialog(
        okButtonText = okButtonText,
        onDismiss = onOkClick,
        title = {
          Text(prefixedDialogTitle(providerName, title.localize(i18n)))
        }
      ) {
        DescriptionList(content, onLinkClick = remember { {} })
      }

    else -> Unit
  }
}

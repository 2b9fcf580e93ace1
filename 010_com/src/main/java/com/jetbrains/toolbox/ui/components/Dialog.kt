package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.isGatewayIntegrationEnabled
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.EventGenerator

/**
 * Wraps [org.jetbrains.crystal.Dialog] to conditionally hide the dialog title and add a border
 * depending on the Gateway integration state.
 *
 * @param primaryButton the text to display in the primary button
 * @param onPrimaryAction the handler to execute when the primary button is clicked
 * @param modifier the optional [Modifier]
 * @param enabled whether the primary action is enabled or not
 * @param danger whether the primary button should be styled as dangerous
 * @param backgroundColor the optional dialog background color
 * @param contentColor the optional text color
 * @param borderColor the optional border color, used when Gateway integration is enabled
 * @param title the optional title to display inside the dialog
 * @param dismissButton the optional text to display in the cancel button
 * @param onDismissAction the handler to execute if the dialog is dismissed
 * @param footerContent the optional slot for the footer
 * @param content the content of the dialog
 */
@Composable
fun GatewayAwareDialog(
    // Copies of org.jetbrains.crystal.Dialog params
    primaryButton: String,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    backgroundColor: Color = GatewayAwareDialogColors.background,
    contentColor: Color = GatewayAwareDialogColors.content,
    borderColor: Color = GatewayAwareDialogColors.border,
    title: String? = null,
    dismissButton: String? = null,
    onDismissAction: (EventGenerator) -> Unit = {},
    footerContent: @Composable (RowScope.() -> Unit)? = null,

    content: @Composable () -> Unit,
) {
  // The border is chained before the caller's modifier, so it sits outermost and follows
  // DialogShape() to match the dialog outline. isGatewayIntegrationEnabled() is read separately
  // for the border and the title; both reads happen in the same composition.
  Dialog(
      primaryButton = primaryButton,
      modifier = if (isGatewayIntegrationEnabled()) {
        // If Gateway is enabled add a border around the dialog.
        Modifier.border(1.dp, borderColor, DialogShape()).then(modifier)
      } else modifier,
      enabled = enabled,

      danger = danger,

      backgroundColor = backgroundColor,
      contentColor = contentColor,

      // Hide the title when Gateway integration is enabled.
      title = if (isGatewayIntegrationEnabled()) null else title,

      dismissButton = dismissButton,
      onDismissAction = onDismissAction,
      onPrimaryAction = onPrimaryAction,
      footerContent = footerContent,
      content = content,
  )
}

/**
 * Parameter order differs from the composable-content overload: text comes first and enabled
 * precedes onPrimaryAction. Callers passing positional arguments must follow this order. There is
 * no danger parameter here.
 */
@Deprecated("Use the overload which uses the composable content instead of a string.", ReplaceWith("GatewayAwareDialog(content: @Composable (() -> Unit))"))
@Composable
fun GatewayAwareDialog(
  // copy of org.jetbrains.crystal.Dialog but with the content string as first parameter
  text: String,
  primaryButton: String,
  enabled: Boolean = true,
  onPrimaryAction: (EventGenerator) -> Unit,
  modifier: Modifier = Modifier,
  title: String? = null,
  dismissButton: String? = null,
  onDismissAction: (EventGenerator) -> Unit = {},
  backgroundColor: Color = GatewayAwareDialogColors.background,
  contentColor: Color = GatewayAwareDialogColors.content,
  borderColor: Color = GatewayAwareDialogColors.border,
  footerContent: @Composable (RowScope.() -> Unit)? = null,
) {
  // The four positional arguments match the first four parameters of the content overload, so
  // their order must stay in step with it. Since danger is not passed, dialogs from this overload
  // never use the danger style. The string is shown as a single Text.
  GatewayAwareDialog(
      primaryButton, onPrimaryAction, modifier, enabled,
      backgroundColor = backgroundColor, contentColor = contentColor,
      title = title, dismissButton = dismissButton, onDismissAction = onDismissAction,
      footerContent = footerContent,
      content = { Text(text) }, borderColor = borderColor,
  )
}

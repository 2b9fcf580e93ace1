/*
 * Shows a dialog warning that collected logs and settings may contain personal data, with a
 * checkbox to skip this prompt later. The answer goes to the callback as a result whose remember
 * flag is true only if the user confirms with the box ticked.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.GdprLogsConfirmationResult
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.gateway.ConfirmationDialog

import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun GdprLogsConfirmation(answer: (GdprLogsConfirmationResult) -> Unit) {
  val i18n: I18n = LocalI18n.current
  // Keyed on the callback, so passing a different callback resets the box to unchecked.
  var rememberApproval by remember(answer) { mutableStateOf(false) }
  // Cancelling always reports false for remembering, even with the box ticked.
  ConfirmationDialog(
    i18n.tr("Collect"),
    i18n.tr("Cancel"),
    onAnswer = { answer(GdprLogsConfirmationResult(it, rememberApproval && it)) },
    title = { Text(i18n.tr("Included logs and settings may contain sensitive data"), fontWeight = FontWeight.Bold) }
  ) {
    SpacedColumn(1.unit) {
      Text(i18n.tr("Results may contain details such as your name or email address. Review and share the result with caution."))
      // The checkbox writes into the state that onAnswer reads when the user answers.
      Checkbox(
        rememberApproval,
        { rememberApproval = it },
        label = i18n.tr("Don\u2019t show again")
      )
    }
  }
}

package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.HSpacer

// Row contents for the logged-out and authenticating account cards.

@Composable
private fun ColumnScope.anonymousCardLoginRow(
  i18n: I18n,
  signupUrl: String,
  onLogInClick: () -> Unit,
  onCreateAccountClick: () -> Unit,
) {
  Row {
    Link(
      text = i18n.tr("Log in"),
      primary = true,
      onClick = onLogInClick,
    )
    // Same 2.5-unit gap as the authenticating card's actions, so both cards space their links
    // alike.
    HSpacer(2.5.unit)
    Link(
      text = i18n.tr("Create an account"),
      url = signupUrl,
      onClick = onCreateAccountClick,
    )
  }
}

/**
 * The RowScope receiver limits calls to inside a Row, though the body uses no RowScope member.
 */
@Composable
private fun RowScope.anonymousCardNotLoggedInText(i18n: I18n) {
  // A minimum height of 3 units with vertical centering keeps this single line centered within at
  // least that height.
  Row(modifier = Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
    Text(i18n.tr("You are not logged in to JetBrains Account"))
  }
}

@Composable
private fun ColumnScope.authenticatingCardActions(
  i18n: I18n,
  onTroubleshootRequest: () -> Unit,
  onLoginCancel: () -> Unit,
) {
  Row {
    Link(
      text = i18n.tr("Troubleshoot…"),
      onClick = onTroubleshootRequest,
    )
    HSpacer(2.5.unit)
    Link(
      text = i18n.tr("Cancel"),
      onClick = onLoginCancel,
    )
  }
}

/**
 * Like the not-logged-in text, callable only inside a Row.
 */
@Composable
private fun RowScope.authenticatingCardWaitingText(i18n: I18n) {
  Text(i18n.tr("Waiting for login in the default browser…"))
}

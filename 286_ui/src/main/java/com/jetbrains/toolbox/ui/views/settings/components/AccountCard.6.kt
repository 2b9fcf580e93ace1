package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText

// This file shows part of the account card components. It holds the row content
// that displays the Google account status, its email and its log in / log out / cancel button,
// and the enterprise account name.
@Composable
private fun RowScope.GoogleAccountStatusText(state: SettingsViewState.GoogleAccount) {
  when (state) {
    is SettingsViewState.GoogleAccount.LoggedIn -> Text(text = state.fullName)
    SettingsViewState.GoogleAccount.LoggedOut -> SecondaryText("JetBrains-team only integration with Google account")
    // The escape is the single ellipsis character, not three dots.
    SettingsViewState.GoogleAccount.LoggingIn -> Text("Logging in\u2026")
  }
}

/**
 * Only the LoggedIn state carries an email, so the other states add nothing to the row.
 */
@Composable
private fun RowScope.GoogleAccountEmailText(state: SettingsViewState.GoogleAccount) {
  (state as? SettingsViewState.GoogleAccount.LoggedIn)?.email?.let { email ->
    SecondaryText(email, modifier = Modifier.padding(bottom = 1.unit))
  }
}

/**
 * Each state offers one button: log out when logged in, start a login when logged out, and cancel
 * the pending login while logging in.
 */
@Composable
private fun RowScope.GoogleAccountButton(
  state: SettingsViewState.GoogleAccount,
  i18n: I18n,
  model: SettingsViewModel.Accounts,
) {
  when (state) {
    is SettingsViewState.GoogleAccount.LoggedIn -> Button(i18n.tr("Log out")) {
      model.googleAccountProvider.logout()
    }
    SettingsViewState.GoogleAccount.LoggedOut -> Button(i18n.tr("Log in")) {
      model.googleAccountProvider.initiateLogin(AuthLandingAction.SHOW_WINDOW)
    }
    SettingsViewState.GoogleAccount.LoggingIn -> Button(i18n.tr("Cancel")) {
      model.googleAccountProvider.cancelLogin()
    }
  }
}

@Composable
private fun RowScope.EnterpriseAccountName(fullName: String) {
  Text(text = fullName)
}

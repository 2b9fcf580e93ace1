package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.HSpacer

// Card content of the enterprise account card: e-mail, then company logo and a link to the server.
@Composable
private fun RowScope.accountDetails(
    account: SettingsViewState.Enterprise.Account,
    state: SettingsViewState.Enterprise
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Without an e-mail, neither the text nor its one-unit bottom padding is composed, so the
        // logo row moves to the top.
        account.email?.let {
            SecondaryText(
                it,
                modifier = Modifier.padding(bottom = 1.unit)
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Logo and spacer come and go together, so without a logo the link starts flush left
            // with no gap. Only the height is fixed, at two units.
            state.companyLogo?.let {
                Image(
                    it,
                    "Company logo",
                    Modifier.height(2.unit)
                )
                HSpacer(width = 1.unit)
            }
            // The visible text is the company name, but clicking opens the server URL.
            Link(
                state.companyName,
                url = state.tbeServerUrl
            )
        }
    }
}

@Composable
private fun accountAvatar(fullName: String, size: Dp) {
    Avatar(fullName, tooltip = fullName, size = size)
}

// Shown only when the state allows leaving the organization.
@Composable
private fun RowScope.leaveButton(
    state: SettingsViewState.Enterprise,
    i18n: I18n,
    onLeaveClick: () -> Unit
) {
    // When false, the button is left out entirely rather than shown disabled.
    if (state.showLeaveButton) {
        Button(i18n.tr("Leave…"), onClick = onLeaveClick)
    }
}

@Composable
private fun RowScope.companyName(state: SettingsViewState.Enterprise) {
    Text(state.companyName)
}

@Composable
private fun RowScope.companyLink(state: SettingsViewState.Enterprise) {
    // Here the server URL is both the shown text and the target.
    Link(state.tbeServerUrl, url = state.tbeServerUrl)
}

@Composable
private fun companyLogo(state: SettingsViewState.Enterprise, size: Dp) {
    state.companyLogo?.let {
        // Nothing is drawn when there is no logo.
        Image(it, null, Modifier.size(size))
    }
}

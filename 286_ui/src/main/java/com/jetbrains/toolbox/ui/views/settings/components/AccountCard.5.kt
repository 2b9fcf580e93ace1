package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FastFadeInOut

@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
    val i18n = LocalI18n.current
    val localScope = rememberCoroutineScope()
    var textState by remember {
        mutableStateOf(TextFieldValue())
    }
    var loaderState by remember {
        mutableStateOf(false)
    }
    val jba = LocalJBA.current

    // Dismiss is disabled while a token check is running, so the card cannot close under a pending
    // result.
    Field(
        action = {
            Link(
                i18n.tr("Dismiss"),
                enabled = !loaderState,
            ) {
                onTroubleshootEnd()
            }
        }
    ) {
        // The error flag is saveable but the text is only remembered, so after recreation the flag
        // can outlive the text it described.
        var errorState by rememberSaveable { mutableStateOf(false) }

        Input(
            textState,
            label = i18n.tr("Authorization token"),
            error = errorState,
            modifier = Modifier.width(TextFieldDefaults.MinWidth),
            onValueChange = { newText ->
                if (newText.text != textState.text) {
                    errorState = false
                    // Blank input never starts a login. The error is still cleared on any real
                    // text change.
                    if (newText.text.isNotBlank()) {
                        loaderState = true
                        // This coroutine belongs to this card's composition scope, so it is
                        // cancelled if the card leaves the screen mid-request.
                        localScope.launch {
                            val success = jba.loginWithToken(newText.text)
                            // Ignore the result if the token was edited in the meantime
                            if (newText.text == textState.text) {
                                if (success) onTroubleshootEnd() else errorState = true
                                // The spinner is only turned off for a result that is still
                                // current. A stale result leaves it to the newer request.
                                loaderState = false
                            }
                        }
                    }
                }
                textState = newText
            },
        )

        FastFadeInOut(
            loaderState,
            modifier = Modifier.offset(x = 1.unit).fillMaxHeight().align(Alignment.CenterVertically),
        ) {
            CircularProgressIndicator()
        }
    }
}

@Composable
private fun RowScope.JetBrainsAccountName(state: SettingsViewState.JetBrainsAccount) {
    // The caller must pass a LoggedIn state; any other subtype fails the cast at runtime.
    Text((state as SettingsViewState.JetBrainsAccount.LoggedIn).fullName)
}

@Composable
private fun AccountCardTroubleshooting(model: SettingsViewModel.Accounts) {
    TroubleshootingCard(model::startTroubleshooting)
}

@Composable
private fun AnimatedVisibilityScope.AuthenticatingSection(
    statisticsManager: StatisticsManager,
    windowId: String,
    model: SettingsViewModel.Accounts,
) {
    // remember(model) keeps the same cancel reference across recompositions until model changes.
    AuthenticatingCard(
        onTroubleshootRequest = {
            statisticsManager.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.TROUBLESHOOT,
                FusEnums.UIGenerator.MOUSE,
                windowId
            )
            model.startTroubleshooting()
        },
        onLoginCancel = remember(model) { model::cancelLogin }
    )
}

@Composable
private fun AnimatedVisibilityScope.AnonymousSection(
    model: SettingsViewModel.Accounts,
    statisticsManager: StatisticsManager,
    windowId: String,
) {
    val signupUrl by model.jbaSignUpUrl.collectAsState()
    // The create-account handler only logs the event; it makes no model call.
    AnonymousCard(
        signupUrl,
        onLogInClick = {
            statisticsManager.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.LOGIN,
                FusEnums.UIGenerator.MOUSE,
                windowId
            )
            model.login()
        },
        onCreateAccountClick = {
            statisticsManager.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.REGISTER,
                FusEnums.UIGenerator.MOUSE,
                windowId
            )
        })
}

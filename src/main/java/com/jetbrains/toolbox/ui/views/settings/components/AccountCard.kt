/*
 * Renders the account cards of the settings view: one account card whose content follows
 * SettingsViewState.JetBrainsAccount, enterprise account and company cards, and row pieces for the
 * GoogleAccount state. AccountCard uses an accordion to choose between the troubleshooting card
 * and the state-driven content. That content stacks logged-out, logging-in and logged-in sections,
 * and each fades in or out by state. User actions go to SettingsViewModel.Accounts or its
 * googleAccountProvider. The login, create-account, troubleshoot and logout clicks first log a
 * usage counter tagged with the window name. The troubleshooting card keeps its own token text,
 * loading and error state, and checks the token in a coroutine.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.JetBrainsAccount
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.AccordionSwitch
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.Button
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private val CopiedLabelDuration: Duration = 1.toDuration(DurationUnit.SECONDS)

// Horizontal field paddings only, no vertical padding, resolved for the current layout direction.
@Composable
private fun cardPaddings(): PaddingValues {
  val layoutDirection = LocalLayoutDirection.current
  return PaddingValues(start = DefaultFieldPaddings.calculateStartPadding(layoutDirection), top = 0.unit, end = DefaultFieldPaddings.calculateEndPadding(layoutDirection), bottom = 0.unit)
}

// Keeps the default horizontal field paddings but drops the vertical ones.
@Composable
private fun AnonymousCard(signupUrl: String?, onLogInClick: () -> Unit, onCreateAccountClick: () -> Unit) {
  val i18n = LocalI18n.current
  // The links go in the Field's description slot and the notice goes in its body. The helpers are
  // ColumnScope and RowScope extensions, so they can only be called inside those slots.
  Field(
    paddings = cardPaddings(),
    description = { anonymousCardLoginRow(i18n, signupUrl, onLogInClick, onCreateAccountClick) },
  ) {
    anonymousCardNotLoggedInText(i18n)
  }
}

@Composable
private fun AuthenticatingCard(modifier: Modifier = Modifier, onTroubleshootRequest: () -> Unit, onLoginCancel: () -> Unit) {
  val i18n = LocalI18n.current
  // The caller's modifier is extended with highlightable keyed by FormFields.TroubleshootLogin.
  // The paddings and slot layout otherwise match AnonymousCard.
  Field(
    modifier.highlightable(FormFields.TroubleshootLogin),
    paddings = cardPaddings(),
    description = { authenticatingCardActions(i18n, onTroubleshootRequest, onLoginCancel) },
  ) {
    authenticatingCardWaitingText(i18n)
  }
}

@Composable
fun AccountCard(
    state: SettingsViewState.JetBrainsAccount,
    model: SettingsViewModel.Accounts,
    cardModifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    // Only the window's name is kept. It is passed down to every usage-counter call made from the
    // card's sections.
    val windowId = LocalWindowId.current.name

    // The troubleshooting card shows collapsed; the account card is expanded for every state
    // except Troubleshooting.
    AccordionSwitch(
        expanded = (state !is SettingsViewState.JetBrainsAccount.Troubleshooting),
        collapsedContent = { AccountCardTroubleshooting(model) },
        expandedContent = { accountCardContent(state, statisticsManager, windowId, model, cardModifier, i18n) },
    )
}

@Composable
fun EnterpriseAccountCard(state: SettingsViewState.Enterprise, onLeaveClick: () -> Unit) {
    val i18n = LocalI18n.current
    // With no account this card emits nothing.
    val account = state.account ?: return
    // A blank full name falls back to the id, so the title and avatar never get an empty string.
    val name = account.fullName.ifEmpty { account.id }
    // The icon slot passes a Dp size, which accountAvatar forwards to Avatar. The avatar uses the
    // same fallback name as the header.
    Card(
        headerContent = { EnterpriseAccountName(name) },
        subHeaderContent = { Row { accountDetails(account, state) } },
        contentPadding = cardPaddings(),
        icon = { accountAvatar(name, it) },
        rightSection = { leaveButton(state, i18n, onLeaveClick) },
    )
}

// Row contents for the logged-out and authenticating account cards.

@Composable
private fun ColumnScope.anonymousCardLoginRow(
  i18n: I18n,
  signupUrl: String?,
  onLogInClick: () -> Unit,
  onCreateAccountClick: () -> Unit,
) {
  Row {
    Link(
      text = i18n.tr("Log in"),
      onClick = onLogInClick,
    )
    // Fixed gap between the two links. The authenticating row uses the same 2.5 unit gap.
    HSpacer(2.5.unit)
    // The sign-up URL comes from the view model and may be null. The click handler passed in from
    // AnonymousSection only logs the REGISTER counter.
    Link(
      text = i18n.tr("Create an account"),
      url = signupUrl,
      onClick = onCreateAccountClick,
    )
  }
}

@Composable
private fun RowScope.anonymousCardNotLoggedInText(i18n: I18n) {
  // A minimum height of 3 units, with vertical centering, keeps the notice row at least that tall
  // with the text centered in it.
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

@Composable
private fun RowScope.authenticatingCardWaitingText(i18n: I18n) {
  Text(i18n.tr("Waiting for login in the default browser…"))
}

@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
    val i18n = LocalI18n.current
    // This scope is tied to the card, so token checks launched in it are cancelled when the card
    // leaves composition.
    val localScope = rememberCoroutineScope()
    // The typed token uses remember, not rememberSaveable, so it is not restored when state is
    // recreated. The error flag below is restored.
    var textState by remember {
        mutableStateOf(TextFieldValue())
    }
    // True while a token check is running. It disables Dismiss and shows the spinner.
    var loaderState by remember {
        mutableStateOf(false)
    }
    val jba = LocalAccountManager.current.jba

    Field(
        trailingAction = {
            Link(
                i18n.tr("Dismiss"),
                enabled = !loaderState,
            ) {
                onTroubleshootEnd()
            }
        }
    ) {
        var errorState by rememberSaveable { mutableStateOf(false) }

        Input(
            textState,
            label = i18n.tr("Authorization token"),
            isError = errorState,
            modifier = Modifier.width(TextFieldDefaults.MinWidth),
            onValueChange = { newText ->
                if (newText.text != textState.text) {
                    errorState = false
                    loaderState = false
                    // Blank input only clears both flags and starts no check, so erasing the token
                    // hides the spinner and the error.
                    if (newText.text.isNotBlank()) {
                        loaderState = true
                        localScope.launch {
                            // tryHandleIDEToken suspends and returns whether the token was
                            // accepted. On success the troubleshooting ends, and on failure the
                            // input is marked as an error.
                            val success = jba.tryHandleIDEToken(newText.text)
                            // Ignore the result if the token was edited in the meantime
                            if (newText.text == textState.text) {
                                // textState is set to newText right after the launch, before this
                                // coroutine resumes. So the check compares against the latest
                                // text. For example, typing "ab" and then "abc" starts two checks.
                                // When the "ab" check returns, textState is "abc", so its result
                                // is dropped. Only the "abc" check can end troubleshooting, set
                                // the error or clear the spinner.
                                if (success) onTroubleshootEnd() else errorState = true
                                loaderState = false
                            }
                        }
                    }
                }
                textState = newText
            },
        )

        // The spinner fades with loaderState. It sits 1 unit after the input and is centered
        // vertically in the Field's row.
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
    // The cast throws unless the state is LoggedIn. Its only caller here runs inside the LoggedIn
    // branch of accountCardContent.
    Text((state as SettingsViewState.JetBrainsAccount.LoggedIn).fullName)
}

@Composable
private fun AccountCardTroubleshooting(model: SettingsViewModel.Accounts) {
    // Dismiss and a successful token check both call model.endTroubleshooting through this bound
    // reference.
    TroubleshootingCard(model::endTroubleshooting)
}

@Composable
private fun AnimatedVisibilityScope.AuthenticatingSection(
    statisticsManager: StatisticsManager,
    windowId: String,
    model: SettingsViewModel.Accounts,
) {
    // The troubleshoot handler logs a TROUBLESHOOT counter before calling startTroubleshooting.
    // cancelLogin is wrapped in remember(model), so the same function reference is kept until the
    // model instance changes.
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
    // Collecting jbaSignUpUrl as state makes the anonymous card recompose whenever the sign-up URL
    // changes.
    val signupUrl by model.jbaSignUpUrl.collectAsState()
    // Log in logs a LOGIN counter and then calls model.login. Create account only logs REGISTER
    // and leaves navigation to the link's URL.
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

// This file shows part of the account card components. It holds the row content
// that displays the Google account status, its email and its log in / log out / cancel button,
// and the enterprise account name.
@Composable
private fun RowScope.GoogleAccountStatusText(state: SettingsViewState.GoogleAccount) {
  // LoggedIn is matched by type and is the only case that carries a name. LoggedOut and LoggingIn
  // are matched as single objects and show fixed text.
  when (state) {
    is SettingsViewState.GoogleAccount.LoggedIn -> Text(text = state.fullName)
    SettingsViewState.GoogleAccount.LoggedOut -> SecondaryText("JetBrains-team only integration with Google account")
    SettingsViewState.GoogleAccount.LoggingIn -> Text("Logging in\u2026")
  }
}

/**
 * Emits the email, with 1 unit of bottom padding, only for a LoggedIn state whose email is
 * non-null. Every other case emits nothing.
 */
@Composable
private fun RowScope.GoogleAccountEmailText(state: SettingsViewState.GoogleAccount) {
  (state as? SettingsViewState.GoogleAccount.LoggedIn)?.email?.let { email ->
    SecondaryText(email, modifier = Modifier.padding(bottom = 1.unit))
  }
}

@Composable
private fun RowScope.GoogleAccountButton(
  state: SettingsViewState.GoogleAccount,
  i18n: I18n,
  model: SettingsViewModel.Accounts,
) {
  // Each state maps to the action that leaves it: log out when logged in, start a login with
  // AuthLandingAction.SHOW_WINDOW when logged out, and cancel while logging in. All three go to
  // googleAccountProvider, not to the view model's own login methods.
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

// Card content of the enterprise account card: e-mail, then company logo and a link to the server.
@Composable
private fun RowScope.accountDetails(
    account: SettingsViewState.Enterprise.Account,
    state: SettingsViewState.Enterprise
) {
    // Stacked top to bottom: the optional email, then a row with the optional logo and the company
    // link.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Without an email, the logo row moves up to the top of the column.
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
            // The spacer sits inside the let, so without a logo the link starts flush left with no
            // gap.
            state.companyLogo?.let {
                Image(
                    it,
                    "Company logo",
                    Modifier.height(2.unit)
                )
                HSpacer(width = 1.unit)
            }
            // The link shows the company name and targets tbeServerUrl.
            Link(
                state.companyName,
                url = state.tbeServerUrl
            )
        }
    }
}

@Composable
private fun accountAvatar(fullName: String, size: Dp) {
    Avatar(fullName, size = size)
}

// Shown only when the state allows leaving the organization.
@Composable
private fun RowScope.leaveButton(
    state: SettingsViewState.Enterprise,
    i18n: I18n,
    onLeaveClick: () -> Unit
) {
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
    // The server URL is both the shown text and the link target.
    Link(state.tbeServerUrl, url = state.tbeServerUrl)
}

@Composable
private fun companyLogo(state: SettingsViewState.Enterprise, size: Dp) {
    // Without a logo the icon slot stays empty. This image has no content description, unlike the
    // logo in accountDetails.
    state.companyLogo?.let {
        Image(it, null, Modifier.size(size))
    }
}

@Composable
fun EnterpriseCompanyCard(state: SettingsViewState.Enterprise, onLeaveClick: () -> Unit) {
    val i18n = LocalI18n.current
    // No click handler on the card, so leaving happens only through the button.
    Card(
        headerContent = { companyName(state) },
        subHeaderContent = { Row { companyLink(state) } },
        contentPadding = cardPaddings(),
        icon = { companyLogo(state, it) },
        rightSection = { leaveButton(state, i18n, onLeaveClick) },
    )
}

@Composable
private fun accountCardContent(state: SettingsViewState.JetBrainsAccount, statisticsManager: StatisticsManager, windowId: String, model: SettingsViewModel.Accounts, cardModifier: Modifier, i18n: I18n) {
  // The three sections are stacked in one full-width Box. During a state change, one section fades
  // out while another fades in on top of it. No section matches Troubleshooting, but AccountCard
  // shows the collapsed side in that state anyway.
  Box(
    modifier = Modifier.fillMaxWidth()
  ) {
    FadeInOut(state is JetBrainsAccount.LoggingIn) {
      AuthenticatingSection(statisticsManager, windowId, model)
    }

    FadeInOut(state is JetBrainsAccount.LoggedOut) {
      AnonymousSection(model, statisticsManager, windowId)
    }

    FadeInOut(state is JetBrainsAccount.LoggedIn) {
      // The inner type check lets state be smart-cast to LoggedIn for fullName, email and
      // allEmails below.
      if (state is JetBrainsAccount.LoggedIn) {
        val layoutDirection = LocalLayoutDirection.current
        // The content padding built inline below equals cardPaddings. The subheader shows
        // allEmails, while the avatar gets fullName as its name and the single email as its seed.
        Card(
          headerContent = { JetBrainsAccountName(state) },
          subHeaderContent = {
            Text(text = state.allEmails)
          },
          modifier = cardModifier,
          // Horizontal field paddings only, no vertical padding
          contentPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.unit
          ),
          icon = {
            Avatar(
              name = state.fullName,
              seed = state.email,
              size = it
            )
          },
          rightSection = {
            Button(
              text = i18n.tr("Log out"),
              onClick = {
                statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.LOGOUT, FusEnums.UIGenerator.MOUSE, windowId)
                model.logout()
              }
            )
          }
        )
      }
    }
  }
}

/*
 * Renders the account section of a settings screen as Compose cards picked from a view state,
 * sending each click to a callback or a view model method. AccountCard splits the troubleshooting
 * state from the others, then stacks the logging-in, logged-out and logged-in cards in one Box,
 * each behind its own fade. The troubleshooting card makes part of its label a clickable copy link
 * and sends a pasted token through jba.logInWithToken on a coroutine scope tied to the
 * composition. The two enterprise cards show an account or a company, with an optional leave
 * button.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.CopyToClipboard
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.AccordionSwitch
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Shown in the LoggedOut state, with a log-in link and a create-account link whose callbacks come
 * from AccountCard.
 */
@Composable
private fun AnonymousCard(onLogInClick: () -> Unit, onCreateAccountClick: () -> Unit) {
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  // Vertical padding is zeroed while start and end come from DefaultFieldPaddings resolved for the
  // current layout direction, so right-to-left layouts keep mirrored insets. The other cards use
  // the same padding.
  Field(
    padding = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      bottom = 0.unit,
    ),
    actions = {
      Row {
        Link(i18n.tr("Log in"), isPrimary = true, onClick = onLogInClick)
        Spacer(Modifier.width(2.5.unit))
        Link(i18n.tr("Create an account"), url = "https://account.example/login", onClick = onCreateAccountClick)
      }
    },
  ) {
    // The 3-unit minimum height matches the loader row of AuthenticatingCard, so both cards start
    // from the same row height.
    Row(Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
      Text(i18n.tr("You are not logged in to JetBrains Account"))
    }
  }
}

/**
 * Shown in the LoggingIn state; its two links ask the model to open troubleshooting or to cancel
 * the login.
 */
@Composable
private fun AuthenticatingCard(onTroubleshootRequest: () -> Unit, onLoginCancel: () -> Unit) {
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current

  Field(
    padding = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      bottom = 0.unit,
    ),
    actions = {
      Row {
        Link(i18n.tr("Troubleshoot…"), onClick = onTroubleshootRequest)
        Spacer(Modifier.width(2.5.unit))
        Link(i18n.tr("Cancel"), onClick = onLoginCancel)
      }
    },
  ) {
    Row(Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
      Loader {
        Text(i18n.tr("Logging in…"))
      }
    }
  }

}

// True when the pointer is over the "copyButton" annotated part of the text
private fun copyButtonHovered(
  textLayoutResult: TextLayoutResult?,
  text: AnnotatedString,
  position: Offset,
): Boolean {
  // Before onTextLayout has run there is no layout to map positions against, so every pointer
  // position counts as not hovered.
  return if (textLayoutResult == null) {
    false
  } else {
    // Maps a pixel position to a character offset in the laid-out text.
    val offset = textLayoutResult.getOffsetForPosition(position)
    // Looks for a tag at that one offset. "Copy link" is tagged from offset 0 to its length, so a
    // pointer over its third character gives offset 2 and finds the tag, while a pointer over the
    // plain text after it finds none.
    text.getStringAnnotations(offset, offset).firstOrNull { it.tag == "copyButton" } != null
  }
}

/**
 * Shown in the Troubleshooting state. onTroubleshootEnd runs when the user dismisses the card or
 * when a pasted token logs in.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
  val jba = LocalAccountManager.current.jba
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  val localScope = rememberCoroutineScope()
  var textState by rememberSaveable { mutableStateOf(TextFieldValue("")) }
  // True while a token request runs; it shows the loader next to the input and disables Dismiss.
  var loaderState by remember { mutableStateOf(false) }
  // Set by onTextLayout and read by the pointer handlers, which need the layout to turn positions
  // into offsets.
  var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
  val linkColor = CrystalPalette.Blues.secondaryAccent.current
  val linkHoverColor = CrystalPalette.Blues.secondaryAccentHover.current
  // The span colour reads this state, so changing it on hover rebuilds troubleshootText with the
  // hover colour.
  var color by remember { mutableStateOf(linkColor) }
  var cursor by remember { mutableStateOf(PointerIcon.Default) }
  // Passed to CopyToClipboard and set to false on the first copy; nothing here sets it back to
  // true.
  var copyButtonEnabledState by remember { mutableStateOf(true) }
  // The style and the "copyButton" tag are pushed before "Copy link" and both popped after it, so
  // only that phrase is coloured and clickable. The sentence after it is plain.
  val troubleshootText = buildAnnotatedString {
    pushStyle(SpanStyle(color = color))
    pushStringAnnotation(tag = "copyButton", annotation = "copyButton")
    append(i18n.tr("Copy link"))
    pop()
    pop()
    append(" ")
    append(i18n.tr("and open it in browser to get authorization token"))
  }
  Field(
    padding = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      bottom = 0.unit,
    ),
    label = {
      CopyToClipboard(copyButtonEnabledState) { copy ->
        Text(
          troubleshootText,
          Modifier
            .pointerHoverIcon(cursor)
            .onPointerEvent(PointerEventType.Move) { event ->
              val hovered = copyButtonHovered(layoutResult, troubleshootText, event.changes.first().position)
              // Recomputed on every move, so leaving the phrase brings back the normal colour and
              // cursor.
              color = if (hovered) linkHoverColor else linkColor
              cursor = if (hovered) PointerIcon.Hand else PointerIcon.Default
            }
            .onPointerEvent(PointerEventType.Press) { event ->
              if (copyButtonHovered(layoutResult, troubleshootText, event.changes.first().position)) {
                // A press counts only inside the tagged phrase, and it copies jba.loginUrl.
                copyButtonEnabledState = false
                copy(jba.loginUrl)
              }
            },
          onTextLayout = { layoutResult = it },
        )
      }
    },
    actions = {
      Link(i18n.tr("Dismiss"), isEnabled = !loaderState) {
        // Reached only while no token request runs, since the link is disabled while loaderState
        // is true.
        onTroubleshootEnd()
      }
    }
  ) {
    // Marks the last token that was checked and rejected, so the input shows an error.
    var errorState by rememberSaveable { mutableStateOf(false) }

    Input(
      textState,
      Modifier.width(TextFieldDefaults.MinWidth),
      label = i18n.tr("Authorization token"),
      hasError = errorState,
      onValueChange = { value: TextFieldValue ->
        if (value.text != textState.text) {
          // Only a change in text clears the error and may submit. A new cursor position or
          // selection with the same text does neither.
          errorState = false

          // Blank text never goes to jba, but it still clears the error.
          if (value.text.isNotBlank()) {
            loaderState = true
            // Each distinct non-blank text starts its own request. Typing "ab" then "abc" starts
            // two requests, and the result for "ab" is dropped because textState.text is "abc" by
            // the time it returns.
            localScope.launch {
              val loggedIn = jba.logInWithToken(value.text)
              // a result for text that was already replaced is ignored
              if (value.text == textState.text) {
                if (loggedIn) {
                  onTroubleshootEnd()
                } else {
                  errorState = true
                }
              }
              // Cleared after each request finishes, whether or not its result was used.
              loaderState = false
            }
          }
        }

        textState = value
      })
    // Puts the loader 1 unit past the input and centres it vertically; align with a vertical
    // alignment means this content runs in a row scope.
    FastFadeInOut(loaderState, Modifier.offset(x = 1.unit).fillMaxHeight().align(Alignment.CenterVertically)) {
      Loader()
    }
  }
}

/**
 * Chooses the card for the given JetBrainsAccount state and routes every action to a method of
 * model.
 */
@Composable
fun AccountCard(
  state: SettingsViewState.JetBrainsAccount,
  model: SettingsViewModel.Accounts,
  cardModifier: Modifier = Modifier,
) {
  val i18n = LocalI18n.current
  // switched is false exactly in the Troubleshooting state. main holds the troubleshooting card
  // and other holds the cards for the remaining states.
  AccordionSwitch(switched = !(state is SettingsViewState.JetBrainsAccount.Troubleshooting),
    main = {
      TroubleshootingCard(model::troubleshootDismissed)
    },
    other = {
                Box(modifier = Modifier.fillMaxWidth()) {

                  // Each block checks a different subtype of state. The blocks share one Box, so
                  // they are drawn over each other while they fade.
                  FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggingIn) {
                    AuthenticatingCard(
                      onTroubleshootRequest = { model.troubleshootRequested() },
                      onLoginCancel = { model.loginCancelled() },
                    )
                  }
                  FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggedOut) {
                    AnonymousCard(
                      onLogInClick = { model.onLogin() },
                      onCreateAccountClick = { model.onRegister() },
                    )
                  }
                  FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggedIn) {
                      // The visibility check is an argument, not a condition around this lambda,
                      // so the state is cast explicitly to reach info.
                      val info = (state as SettingsViewState.JetBrainsAccount.LoggedIn).info
                      // Only this card takes cardModifier, and it passes no padding, unlike the
                      // enterprise cards.
                      Card(
                        headerTitle = { Text(info.fullName) },
                        headerDescription = { SecondaryText(info.email) },
                        modifier = cardModifier,
                        customHeaderIcon = { Avatar(info.fullName, contentDescription = info.fullName, size = it) },
                        primaryAction = { Button(i18n.tr("Log out"), onClick = { model.onLogout() }) },
                      )
                    }
                }
    })
}

/**
 * Draws nothing when the Enterprise state has no account; otherwise it shows the user, the company
 * and an optional leave button.
 */
@Composable
fun EnterpriseAccountCard(
  state: SettingsViewState.Enterprise,
  onLeaveClick: () -> Unit,
) {
  val i18n = LocalI18n.current
  val layoutDirection = LocalLayoutDirection.current
  val account = state.account ?: return

  // An empty full name falls back to the id for both the title and the avatar; for example,
  // fullName "" with id "u42" shows "u42".
  val userName = account.fullName.ifEmpty { account.id }
  Card(
    headerTitle = { Text(userName) },
    headerDescription = {
      Column {
        // The email line and its 1-unit gap below appear only when an email is present.
        account.email?.let {
          SecondaryText(it, modifier = Modifier.padding(bottom = 1.unit))
        }
        Row {
          // The logo and the spacer after it appear only when companyLogoUrl is not null.
          val companyLogo = state.companyLogoUrl?.let { DataUrl(it) }
          companyLogo?.let {
            ImageFromDataUrl(it, Modifier.height(2.unit), contentDescription = "Company logo")
            Spacer(Modifier.width(1.unit))
          }
          // The company name links to tbeServerUrl.
          Link(state.companyName, url = state.tbeServerUrl)
        }

      }
    },
    customHeaderIcon = {
      Avatar(
        userName,
        contentDescription = userName,
        size = it,
      )
    },
    padding = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      bottom = 0.unit,
    ),
    primaryAction = {
      if (state.showLeaveButton) {
        // The leave button is left out unless the state sets showLeaveButton.
        Button(i18n.tr("Leave…"), onClick = onLeaveClick)
      }
    },
  )
}

/**
 * Shows the company name and its server link. Unlike the account card, it passes the logo to
 * ImageFromDataUrl even when companyLogoUrl is null.
 */
@Composable
fun EnterpriseCompanyCard(
  state: SettingsViewState.Enterprise,
  onLeaveClick: () -> Unit,
) {
  val i18n = LocalI18n.current
  val layoutDirection = LocalLayoutDirection.current
  Card(
    headerTitle = { Text(state.companyName) },
    headerDescription = {
      Link(state.tbeServerUrl, url = state.tbeServerUrl)
    },
    padding = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      bottom = 0.unit,
    ),
    primaryAction = {
      if (state.showLeaveButton) {
        // Shown only when showLeaveButton is set, with the same callback style as the account
        // card.
        Button(i18n.tr("Leave…"), onClick = onLeaveClick)
      }
    },
    customHeaderIcon = { size ->
      val icon = state.companyLogoUrl?.let { DataUrl(it) }
      ImageFromDataUrl(icon, Modifier.size(size))
    },
  )
}

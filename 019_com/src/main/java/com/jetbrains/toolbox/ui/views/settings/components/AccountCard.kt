/*
 * Draws the account cards of a settings screen: the JetBrains Account card, a Google account card
 * and two enterprise cards. AccountCard reads the JetBrains Account state and picks which private
 * card to show. It switches between logged-out, logging-in and logged-in cards with fades, and
 * moves to TroubleshootingCard through AccordionSwitch when the state is Troubleshooting. Clicks
 * go to SettingsViewModel.Accounts callbacks. The troubleshooting card also passes a pasted token
 * to the account provider's authorize inside a coroutine, and the provider reports error and
 * loading flags back through callbacks. Every card uses the same padding: default start and end
 * insets resolved for the layout direction, with zero top and bottom.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.accounts.JetBrainsAccountRegistrationUrl
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.CopyToClipboard
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.Card
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.AccordionSwitch
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Card for the logged-out state. The primary "Log in" link only calls onLogInClick. "Create an
 * account" is given both signupUrl as its target and onCreateAccountClick.
 */
@Composable
private fun AnonymousCard(signupUrl: String, onLogInClick: () -> Unit, onCreateAccountClick: () -> Unit) {
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  // Start and end come from DefaultFieldPaddings resolved with the current layout direction, so
  // right-to-left layouts get the right sides. Top and bottom are zeroed so the card sits flush.
  Field(
    fieldPaddings = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      bottom = 0.unit
    ),
    trailingContent = {
      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        Link(
          text = i18n.tr("Log in"),
          onClick = onLogInClick,
          primary = true,
        )
        Spacer(Modifier.width(2.5.unit))
        Link(
          text = i18n.tr("Create an account"),
          target = signupUrl,
          onClick = onCreateAccountClick,
        )
      }
    },
  ) {
    // The minimum height of 3 units keeps the one-line message from collapsing below the row
    // height.
    Row(
      modifier = Modifier.heightIn(min = 3.unit),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(i18n.tr("You are not logged in to JetBrains Account"))
    }
  }
}

/**
 * Card shown while a login is in progress. It is marked highlightable under
 * FormFields.TroubleshootLogin and offers links to troubleshoot or cancel.
 */
@Composable
private fun AuthenticatingCard(modifier: Modifier = Modifier, onTroubleshootRequest: () -> Unit, onLoginCancel: () -> Unit) {
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  Field(
    modifier = modifier.highlightable(FormFields.TroubleshootLogin),
    fieldPaddings = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      bottom = 0.unit
    ),
    trailingContent = {
      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        Link(
          text = i18n.tr("Troubleshoot…"),
          onClick = onTroubleshootRequest,
        )
        Spacer(Modifier.width(2.5.unit))
        Link(
          text = i18n.tr("Cancel"),
          onClick = onLoginCancel,
        )
      }
    },
  ) {
    Row(
      modifier = Modifier.heightIn(min = 3.unit),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Loader wraps the "Loading" label, so the spinner and text appear together.
      Loader {
        Text(i18n.tr("Loading"))
      }
    }
  }
}

/**
 * Hit-tests the pointer against the laid-out text. The position is turned into a character offset,
 * then the check looks for a string annotation tagged "copyButton" that covers that offset. Before
 * the first layout the receiver is null and the result is false. For example, if "Copy link" fills
 * offsets 0 to 8, a point over its last letter gives offset 8 and returns true, while a point over
 * the trailing sentence gives a larger offset and returns false.
 */
private fun TextLayoutResult?.copyButtonHovered(text: AnnotatedString, point: Offset): Boolean {
  if (this == null) return false
  val index = this.getOffsetForPosition(point)
  return text.getStringAnnotations(index, index).any { it.tag == "copyButton" }
}

@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
  val accountManager = LocalAccountManager.current
  val jetBrainsAccountProvider = accountManager.jba
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  val scope = rememberCoroutineScope()
  // Only the typed token uses rememberSaveable, so it survives state restoration. The loader,
  // layout, colour and cursor states are plain remember and start fresh.
  var textState by rememberSaveable { mutableStateOf(TextFieldValue("")) }
  var loaderState by remember { mutableStateOf(false) }
  var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
  val linkColor = CrystalPalette.Blues.secondaryAccent.current
  val linkHoverColor = CrystalPalette.Blues.secondaryAccentHover.current
  // Starts as the normal link colour. The pointer loop below swaps it with the hover colour, which
  // rebuilds troubleshootText with the new span style.
  var color by remember { mutableStateOf(linkColor) }
  var cursor by remember { mutableStateOf(PointerIcon.Default) }
  var copyButtonEnabledState by remember { mutableStateOf(true) }

  // The "copyButton" annotation marks the clickable "Copy link" part of the text
  val troubleshootText = buildAnnotatedString {
    // Two pushes (style, then annotation) need two pops, so the text after "Copy link" is neither
    // coloured nor annotated and never counts as the button.
    pushStyle(SpanStyle(color = color))
    pushStringAnnotation("copyButton", "copyButton")
    append(i18n.tr("Copy link"))
    pop()
    pop()
    append(" ")
    append(i18n.tr("and open it in browser to get authorization token"))
  }

  Field(
    fieldPaddings = PaddingValues(start = DefaultFieldPaddings.calculateStartPadding(layoutDirection), top = 0.unit, end = DefaultFieldPaddings.calculateEndPadding(layoutDirection), bottom = 0.unit),
    labelContent = {
      CopyToClipboard(copyButtonEnabledState) {
        // onTextLayout stores each layout so copyButtonHovered can map pointer positions to
        // characters.
        BasicText(troubleshootText,
          style = TextStyle(
            fontWeight = FontWeight.Normal,
          ),
          modifier = Modifier.pointerHoverIcon(cursor, false).pointerInput(Unit) {
            // pointerInput keyed on Unit starts this loop once and keeps it for the element's
            // lifetime. Each awaitPointerEvent suspends until the next pointer event, so the
            // infinite loop does not spin.
            awaitPointerEventScope {
              while (true) {
                val event = awaitPointerEvent()

                event.changes.forEach {
                  // Every pointer change in the event sets cursor and colour. The hand cursor and
                  // hover colour appear only over the annotated "Copy link" span.
                  if (textLayoutResult.copyButtonHovered(troubleshootText, it.position)) {
                    cursor = PointerIcon.Hand
                    color = linkHoverColor
                  } else {
                    cursor = PointerIcon.Default
                    color = linkColor
                  }
                }
              }
            }
          },
          onTextLayout = { textLayoutResult = it })
      }
    },
    trailingContent = {
      Link(i18n.tr("Dismiss"), enabled = !loaderState, onClick = { onTroubleshootEnd() })
    },
  ) {
    // The error flag belongs to the input area. It is cleared on each text edit and set by the
    // provider callback.
    var errorState by rememberSaveable { mutableStateOf(false) }
    Input(
      value = textState,
      modifier = Modifier.width(TextFieldDefaults.MinWidth),
      onValueChange = { value ->
        if (value.text != textState.text) {
          // Only text changes are compared. Cursor or selection moves also call onValueChange but
          // do not clear the error or start a request.
          errorState = false
          // Blank input clears the error but starts no request, so loaderState stays as it was.
          if (value.text.isNotBlank()) {
            // The loader is set before launching, so the spinner shows and "Dismiss" is disabled
            // while authorize runs.
            loaderState = true
            scope.launch {
              // Each non-blank edit launches its own coroutine in the composition's scope.
              // authorize receives the full TextFieldValue, onTroubleshootEnd, and setters for
              // errorState and loaderState, so the provider decides when the card closes, shows an
              // error or hides the spinner.
              jetBrainsAccountProvider.authorize(value, onTroubleshootEnd, { errorState = it }, { loaderState = it })
            }
          }
        }

        textState = value
      },
      placeholder = i18n.tr("Authorization token"),
      isError = errorState
    )
    // The spinner fades in just to the right of the input, centred vertically, while loaderState
    // is true.
    FastFadeInOut(
      visible = loaderState,
      modifier = Modifier.offset(x = 1.unit).fillMaxHeight().align(Alignment.CenterVertically)
    ) {
      Loader()
    }
  }
}

/**
 * Entry point for the JetBrains Account section. It chooses what to show from the state subtype
 * and forwards every user action to the model.
 */
@Composable
fun AccountCard(state: SettingsViewState.JetBrainsAccount, model: SettingsViewModel.Accounts, cardModifier: Modifier = Modifier) {
  val i18n = LocalI18n.current
  // active is false only in the Troubleshooting state. content holds the troubleshooting card, and
  // currentContent holds the state-driven cards.
  AccordionSwitch(
    active = state !is SettingsViewState.JetBrainsAccount.Troubleshooting,
    content = {
      TroubleshootingCard(model::onTroubleshootEnd)
    },
    currentContent = {
      Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The three fades are stacked in one Box aligned top-start, so the cards overlap in one
        // spot while they cross-fade. Only one condition matches, because state has a single
        // subtype.
        FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggingIn) {
          AuthenticatingCard(onTroubleshootRequest = {
            model.onTroubleshootRequest()
          },  onLoginCancel = {
            model.onLoginCancel()
          })
        }
        FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggedOut) {
          AnonymousCard(JetBrainsAccountRegistrationUrl, { model.onLogInClick() },  onCreateAccountClick = { model.onCreateAccountClick() })
        }
        // The safe cast draws nothing when state is not LoggedIn, which avoids a cast failure if
        // the content is composed under another state.
        FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggedIn) {
          (state as? SettingsViewState.JetBrainsAccount.LoggedIn)?.let { account ->
            Card(
              modifier = cardModifier,
              labelContent = {
                Text(account.fullName)
              },
              descriptionContent = {
                SecondaryText(account.email, Modifier.padding(bottom = 1.unit))
              },
              fieldPaddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LocalLayoutDirection.current),
                top = 0.unit,
                end = DefaultFieldPaddings.calculateEndPadding(LocalLayoutDirection.current),
                bottom = 0.unit
              ),
              leadingContent = {
                Avatar(account.fullName)
              },
              trailingContent = {
                Button(i18n.tr("Log out"), onClick = {
                  model.onLogoutClick()
                })
              },
            )
          }
        }
      }
    }
  )
}

/**
 * Google account card. Its label and trailing button are each picked by an exhaustive when over
 * LoggedIn, LoggingIn and LoggedOut. Logging in calls initiateLogin with
 * AuthLandingAction.SHOW_WINDOW, logging out calls logout and cancelling calls cancelLogin on
 * googleAccountProvider.
 */
@Composable
fun GoogleAccountCard(state: SettingsViewState.GoogleAccount, model: SettingsViewModel.Accounts) {
  val i18n = LocalI18n.current
  val layoutDirection = LocalLayoutDirection.current

  Card(
    labelContent = {
      when (state) {
        is SettingsViewState.GoogleAccount.LoggedIn -> {
          Text(state.fullName)
        }

        SettingsViewState.GoogleAccount.LoggingIn -> {
          Text("Logging in…")
        }

        SettingsViewState.GoogleAccount.LoggedOut -> {
          SecondaryText("JetBrains-team only integration with Google account")
        }
      }
    },
    descriptionContent = {
      (state as? SettingsViewState.GoogleAccount.LoggedIn)?.email?.let {
        SecondaryText(it, Modifier.padding(bottom = 1.unit))
      }
    },
    fieldPaddings = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      bottom = 0.unit
    ),
    leadingContent = {
      GoogleCardAvatar()
    },
    trailingContent = {
      when (state) {
        is SettingsViewState.GoogleAccount.LoggedIn -> {
          Button(i18n.tr("Log out"), onClick = {
            model.googleAccountProvider.logout()
          })
        }

        SettingsViewState.GoogleAccount.LoggedOut -> {
          Button(i18n.tr("Log in"), onClick = {
            model.googleAccountProvider.initiateLogin(AuthLandingAction.SHOW_WINDOW)
          })
        }

        SettingsViewState.GoogleAccount.LoggingIn -> {
          Button(i18n.tr("Cancel"), onClick = {
            model.googleAccountProvider.cancelLogin()
          })
        }
      }
    }
  )
}

/**
 * Enterprise account card. When state.account is null, the function returns before drawing
 * anything.
 */
@Composable
fun EnterpriseAccountCard(state: SettingsViewState.Enterprise, onLeaveClick: () -> Unit) {
  val i18n = LocalI18n.current
  val layoutDirection = LocalLayoutDirection.current
  val account = state.account ?: return
  // An empty full name falls back to the account id, so the label and avatar are never blank
  // because of a missing name.
  val fullName = account.fullName.ifEmpty { account.id }
  Card(
    labelContent = {
      Text(fullName)
    },
    descriptionContent = {
      Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The email line is optional and is skipped when it is null.
        account.email?.let {
          SecondaryText(it, Modifier.padding(bottom = 1.unit))
        }
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
          // The logo and its 1-unit spacer are drawn only when a logo is present, so the company
          // link then starts at the left edge.
          state.companyLogo?.let {
            Image(bitmap = it, contentDescription = "Company logo", modifier = Modifier.height(2.unit))
            Spacer(Modifier.width(1.unit))
          }
          Link(text = state.companyName, target = state.tbeServerUrl)
        }
      }
    },
    fieldPaddings = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      bottom = 0.unit
    ),
    leadingContent = {
      Avatar(fullName, contentDescription = fullName, size = it)
    },
    trailingContent = {
      if(state.showLeaveButton) {
        Button(text = i18n.tr("Leave…"), onClick = onLeaveClick)
      }
    }
  )
}

/**
 * Company-only enterprise card. It needs no account and shows the company name, with the server
 * URL used as both the link text and its target.
 */
@Composable
fun EnterpriseCompanyCard(state: SettingsViewState.Enterprise, onLeaveClick: () -> Unit) {
  val i18n = LocalI18n.current
  val layoutDirection = LocalLayoutDirection.current
  Card(
    labelContent = {
      Text(state.companyName)
    },
    descriptionContent = {
      Link(text = state.tbeServerUrl, target = state.tbeServerUrl)
    },
    fieldPaddings = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      bottom = 0.unit
    ),
    leadingContent = { size ->
      state.companyLogo?.let {
        Image(bitmap = it, modifier = Modifier.size(size))
      }
    },
    trailingContent = {
      if (state.showLeaveButton) {
        Button(text = i18n.tr("Leave…"), onClick = onLeaveClick)
      }
    }
  )
}

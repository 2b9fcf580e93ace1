package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.crystal.decorations.highlightable

private val CopiedLabelDuration: Duration = 1.toDuration(DurationUnit.SECONDS)

// Keeps the default horizontal field paddings but drops the vertical ones.
@Composable
private fun AnonymousCard(signupUrl: String, onLogInClick: () -> Unit, onCreateAccountClick: () -> Unit) {
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  // Start and end are resolved for the current layout direction, so right-to-left layouts keep the
  // default paddings on their mirrored sides; only top and bottom are replaced with zero.
  val defaultFieldPadding = DefaultFieldPaddings.calculateStartPadding(layoutDirection)
  val defaultFieldPaddingEnd = DefaultFieldPaddings.calculateEndPadding(layoutDirection)
  Field(
    contentPadding = PaddingValues(start = defaultFieldPadding, top = 0.unit, end = defaultFieldPaddingEnd, bottom = 0.unit),
    headerContent = {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(1.unit), modifier = Modifier.fillMaxWidth()) {
        Icon("theme/avatar.svg", svg = true, modifier = Modifier.size(32.unit))
        Column {
          // The first pgettext argument is the translation context key and the second is the
          // English text used as the message id.
          Text(i18n.pgettext("settings.login.anonymous.title", "You are not logged in"), style = JewelTheme.defaultTextStyle)
          Text(i18n.pgettext("settings.login.anonymous.subtitle", "Log in to manage your Toolbox account"), style = JewelTheme.defaultTextStyle, color = JewelTheme.globalColors.text.info)
        }
      }
    },
    contentContent = {
      Row(horizontalArrangement = Arrangement.spacedBy(DefaultIntrinsicPaddingMedium)) {
        Button(onClick = onLogInClick) {
          Text(i18n.pgettext("settings.login.button", "Log In"))
        }
        BrowserLinkTextButton(signupUrl, onCreateAccountClick) {
          Text(i18n.pgettext("settings.login.action.create_account", "Create account"))
        }
      }
    }
  )
}

/**
 * Card shown while login continues in the browser. It uses the same horizontal-only paddings as
 * AnonymousCard. The caller's modifier is extended with
 * highlightable(FormFields.TroubleshootLogin), so this card is the one tied to that form-field
 * key.
 */
@Composable
private fun AuthenticatingCard(modifier: Modifier = Modifier, onTroubleshootRequest: () -> Unit, onLoginCancel: () -> Unit) {
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  val defaultFieldPadding = DefaultFieldPaddings.calculateStartPadding(layoutDirection)
  val defaultFieldPaddingEnd = DefaultFieldPaddings.calculateEndPadding(layoutDirection)
  Field(
    modifier.highlightable(FormFields.TroubleshootLogin),
    contentPadding = PaddingValues(start = defaultFieldPadding, top = 0.unit, end = defaultFieldPaddingEnd, bottom = 0.unit),
    headerContent = {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DefaultIntrinsicPaddingMedium), modifier = Modifier.fillMaxWidth()) {
        InfiniteProgressIndicator(modifier = Modifier.size(24.unit))
        Column(modifier = Modifier.fillMaxWidth()) {
          Text(i18n.pgettext("account.login.message.title", "Waiting for you to continue in a browser"), style = JewelTheme.defaultTextStyle)
          Text(i18n.pgettext("account.login.message.subtitle", "Switch to your browser to log in and come back here."), style = JewelTheme.defaultTextStyle, color = JewelTheme.globalColors.text.info)
          // Troubleshooting is a link inside the header, kept apart from the Cancel button in the
          // content.
          LinkText(i18n.pgettext("action.link.troubleshoot_login", "Troubleshoot login"), onTroubleshootRequest)
        }
      }
    },
    contentContent = {
      Button(onClick = onLoginCancel) {
        Text(i18n.pgettext("action.cancel", "Cancel"))
      }
    }
  )
}

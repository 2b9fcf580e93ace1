/*
 * Composables that warn about JetBrains account or enterprise login state and send the user to log
 * in. Both take the account manager, translations and URI handler from composition locals, then
 * open the URI returned by the provider's initiateLogin in the browser. The JBA warning keeps its
 * own expanded flag and hands it, with open, close and login callbacks, to AuthenticationWarning.
 * The enterprise warning instead shows a warning icon with a tooltip, followed by a login link.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Link
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Warning as warning

@Composable
private fun JbaAuthenticationWarning(
  iconTint: Color = WARNING_TEXT_COLOR.current,
) {
  val accountManager: AccountManager = LocalAccountManager.current
  val jbaAccountProvider: JetBrainsAccountProvider = accountManager.jba
  val i18n: I18n = LocalI18n.current
  val uriHandler: UriHandler = LocalUriHandler.current

  // Remembered so the expanded flag survives recomposition; the warning starts collapsed.
  val expandedState = remember { mutableStateOf(false) }
  AuthenticationWarning(
    expandedState.value,
    { expandedState.value = true },
    { expandedState.value = false },
    iconTint,
    i18n.tr("Authentication warning: your session has expired. Please click to log in again."),
    {
      // The warning is collapsed before the login URI is opened, both here and from the link in
      // the expanded text below.
      expandedState.value = false
      uriHandler.openUri(jbaAccountProvider.initiateLogin())
    },
  ) {
    TaggedText(
      i18n.tr("Your session has expired.\nPlease [url]log in[/url] again."),
      onLinkClick = {
        expandedState.value = false
        uriHandler.openUri(jbaAccountProvider.initiateLogin())
      },
    )
  }
}

@Composable
private fun EnterpriseAuthenticationWarning(
  actualConfig: TbeMachineConfig,
  iconTint: Color = WARNING_TEXT_COLOR.current
) {
  val accountManager: AccountManager = LocalAccountManager.current
  val enterpriseProvider: ToolboxEnterpriseAccountProvider = accountManager.enterprise
  val i18n: I18n = LocalI18n.current
  val uriHandler: UriHandler = LocalUriHandler.current

  // The company name from the machine config fills the {{companyName}} placeholder in the
  // translated message.
  val tooltipText = i18n.tr(
    "Log in to use IDEs, plugins, and configurations approved by {{companyName}}.",
    "companyName" to actualConfig.companyName
  )
  // The same text serves as both the hover tooltip and the icon's content description.
  TooltipArea(tooltipText) {
    Icon(Icon.warning, tooltipText, 2.25.unit, 3.unit, tint = iconTint)
  }

  // Half a unit of space separates the icon from the link.
  Spacer(Modifier.width(0.5.unit))
  Link(
    caption = i18n.tr("Log in"),
    onClick = { uriHandler.openUri(enterpriseProvider.initiateLogin(actualConfig)) },
    external = true,
  )
}

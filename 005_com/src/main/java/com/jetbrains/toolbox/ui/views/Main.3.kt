/*
 * Shows the notices at the foot of the main screen. It reads accounts, enterprise configuration
 * and refresh status from composition locals and collects their flows as state, so the footer
 * recomposes whenever any of them changes. First come two warnings: an expired JetBrains Account
 * session with a login link, and an overridden enterprise token with sign-in actions from
 * MainFooterActions. Below them, a column on the notification background shows either a
 * checking-for-updates message or the self-update warning, followed by the CWM notifications list.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.CheckingForUpdatesMessage
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

// This file holds part of the MainKt class: the MainFooter composable, which shows
// the account expiry, authorization and update notices at the foot of the main screen.
// Members declared in other parts of the class and used here:
// fun ColumnScope.CWMNotificationsList(modifier: Modifier)
// fun ColumnScope.SelfUpdateWarningNotification(modifier: Modifier)
@Composable
fun MainFooter(
  modifier: Modifier = Modifier,
  notificationModifier: Modifier = Modifier,
) {
  val accountManager = LocalAccountManager.current
  val uriHandler = LocalUriHandler.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  val jba = accountManager.jba
  val enterprise = accountManager.enterprise
  // Reading through the by delegate subscribes this composable, so a change of active account
  // hides or shows the expiry warning on the next recomposition.
  val jbaAccount by jba.activeAccount.collectAsState()
  val enterpriseAccount by enterprise.activeAccount.collectAsState()
  val enterpriseConfigPathManager = LocalEnterpriseConfigManager.current
  val enterpriseConfiguration by enterpriseConfigPathManager.config.collectAsState()


  // jba expired account notification and reauth button
  DynamicWarningMessage(
    visible = jbaAccount?.expired == true,
    modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
  ) {
    // The text between the url tags becomes the clickable link that triggers onLinkClick.
    TaggedText(
      text = i18n.tr("Your session has expired. Please [url]log in[/url] again."),
      onLinkClick = remember(statisticsManager, uriHandler, jba) {{
        // The click is logged as a mouse-driven login action before the platform URI handler opens
        // the URI returned by initiateLogin.
        statisticsManager.logger.log(
          counter = Fus.Counters.UI.jetBrainsAccount,
          action = FusEnums.UIAction.LOGIN,
          generator = FusEnums.UIGenerator.MOUSE
        )
        uriHandler.openUri(jba.initiateLogin())
      }}
    )
  }

  // overridden auth
  DynamicWarningMessage(
    visible = enterpriseAccount?.expired != false && isOverriddenAuth(enterpriseConfiguration),
    modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit).testTag("overriddenAuthNotification")
  ) {
    // This warning is visible when the enterprise account is null or expired, because expired !=
    // false is true for both, and only when isOverriddenAuth holds for the current configuration.
    // For example, a null account with overridden auth shows it.
    MessageTextAndActions(
      messageText = i18n.tr("The authorization token provided by your company has expired. Please contact your administrator to resolve the issue. Until then, the Toolbox App will be unable to fetch new updates for you."),
    ) {
      MainFooterActions(i18n)
    }
  }

  // Refresh status is collected here and read only inside the column below.
  val applicationsRefresher = LocalApplicationsRefresher.current
  val status by applicationsRefresher.status.collectAsState()

  // Descendants that read LocalIslandColor draw with the notification background.
  CompositionLocalProvider(
    LocalIslandColor provides CrystalPalette.General.notificationBackground
  ) {
    // Because the notices come and go, animateContentSize with fastTween animates the column's
    // height change.
    Column(
      modifier = modifier.animateContentSize(animationSpec = fastTween()),
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.Top,
    ) {
      // Copying the delegated property into a local value lets the is check smart-cast it and read
      // reason.
      val currentState = status
      // A refresh whose reason is WINDOW_SHOWN falls to the else branch and shows the self-update
      // warning instead of the checking message.
      if (currentState is ApplicationsRefreshStatus.Refreshing && currentState.reason != ModelUpdateReason.WINDOW_SHOWN) {
        CheckingForUpdatesMessage(
          modifier = notificationModifier
        )
      } else {
        SelfUpdateWarningNotification(
          modifier = notificationModifier
        )
      }
      // The CWM list is rendered after whichever notice the branch above chose.
      CWMNotificationsList(modifier = notificationModifier)
    }
  }
}


/**
 * Builds two ActionModel entries. Each click reads the override URL, does nothing when it is null,
 * and otherwise launches link opening on the application service's lifetime.
 */
@Composable
private fun MainFooterActions(i18n: I18n) = arrayOf(
  ActionModel(
    text = i18n.tr("Sign in"),
    tag = "overriddenAuth-signIn",
    style = LinkStyles.linkStyle.copy(
      color = CrystalColorScheme.WarningFill,
      font = CrystalTheme.typography.default.normal
    ),
    onClick = {
      SystemPropertyHolder.getAuthAppOverrideUrl()?.let { url ->
        applicationService.lifetime.launch {
          // Opening the link runs in a coroutine on that lifetime, not in the composition.
          openTrustedLinkRobustly(Link(url))
        }
      }
    },
  ),
  ActionModel(
    text = i18n.tr("Sign in later"),
    tag = "overriddenAuth-later",
    style = LinkStyles.linkStyle.copy(
      color = CrystalColorScheme.WarningText,
      font = CrystalTheme.typography.default.normal
    ),
    onClick = {
      SystemPropertyHolder.getAuthAppOverrideUrl()?.let { url ->
        applicationService.lifetime.launch {
          // Same lookup and launch as the sign-in action; the two differ in text, tag and colour.
          openTrustedLinkRobustly(Link(url))
        }
      }
    },
  ),
)

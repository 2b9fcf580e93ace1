/*
 * Builds a footer from shared state read through composition locals, so it recomposes whenever the
 * account, enterprise config or refresh status flows emit. Two warning messages sit on top: one
 * offers a login link when the account session has expired, and the other reports that the
 * company-provided authorization has expired. Below them, a column under the notification
 * background color shows a checking-for-updates notice during a refresh, followed by the
 * CWMNotificationsList.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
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
import name.kropp.kotlinx.gettext.I18n
import androidx.compose.ui.platform.LocalUriHandler

/**
 * The modifier applies only to the animated column, while notificationModifier is passed to the
 * update notice and the notification list; the warning messages build their own padding modifiers.
 */
@Composable
fun MainFooter(
  modifier: Modifier = Modifier,
  notificationModifier: Modifier = Modifier
) {
  val jbaAccountInfo = LocalAccountManager.current.jba

  val uriHandler = LocalUriHandler.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n: I18n = LocalI18n.current

  // JBA warning text:
  DynamicWarningMessage(
    visible = jbaAccountInfo.activeAccount.collectAsState().value?.expired ?: false,
    modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit),
  ) {
    // Keyed on the three captured values, so the click lambda is rebuilt only when one of them
    // changes. The String argument from the tagged link is ignored: every click logs a login
    // event, then opens the URI returned by initiateLogin.
    val login = remember(statisticsManager, uriHandler, jbaAccountInfo) {
      { _: String ->
        statisticsManager.logger.log(
          Fus.Counters.UI.jetBrainsAccount,
          FusEnums.UIAction.LOGIN,
          FusEnums.UIGenerator.MOUSE
        )
        uriHandler.openUri(jbaAccountInfo.initiateLogin())
      }
    }
    TaggedText(
      text = i18n.tr("Your session has expired. Please [url]log in[/url] again."),
      onClick = login
    )
  }

  val enterpriseAccountManager = LocalAccountManager.current.enterprise
  val enterpriseAccount by enterpriseAccountManager.activeAccount.collectAsState()
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
  // The check `expired != false` is true when there is no account or it has expired. For example,
  // a null account with an overridden config shows the warning, while an account whose expired is
  // false hides it whatever the config says.
  val enterpriseAuthOverridden = enterpriseAccount?.expired != false && enterpriseConfig.isOverriddenAuth()

  DynamicWarningMessage(
    visible = enterpriseAuthOverridden,
    modifier = Modifier
      .padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
      .testTag("overriddenAuthNotification")
  ) {
    MessageTextAndActions(
      messageText = i18n.tr("The authorization token provided by your company has expired. Please contact your administrator to resolve the issue. Until then, the Toolbox App will be unable to fetch new updates for you.")
    ) {
      MainFooterActions(i18n)
    }
  }

  val refreshStatus by LocalApplicationsRefresher.current.status.collectAsState()

  CompositionLocalProvider(
    LocalIslandColor provides CrystalPalette.General.notificationBackground,
  ) {
    Column(
      modifier.animateContentSize(animationSpec = fastTween()),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // Copied into a local val because a delegated property cannot be smart-cast to Refreshing.
      val refreshValue = refreshStatus
      if (refreshValue is ApplicationsRefreshStatus.Refreshing) {
        if (refreshValue.reason != ModelUpdateReason.WINDOW_SHOWN) {
          // Don't show the 'checking for updates' message when the refresh was triggered by showing the window.
          CheckingForUpdatesMessage(
            modifier = notificationModifier
          )
        }
      }

      // Rendered on every recomposition, below the update notice when that notice is present.
      CWMNotificationsList(
        notificationModifier = notificationModifier
      )
    }
  }
}

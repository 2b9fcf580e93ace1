/*
 * Builds the main window's top header as a composable. It reads managers from composition locals
 * and turns their flows into Compose state, so the header recomposes when settings, enterprise
 * config, auth or update status change. It then lays out a top app bar with the logo and actions,
 * followed by enterprise details. The internal gateway setting decides where those details go: in
 * gateway mode they sit inside a transparent bar with a spacer below it. Otherwise the bar uses
 * the header background, and the details go in a separate dark-themed row underneath.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TopAppBar
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.HEADER_BACKGROUND
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.theme.CrystalTheme
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.geometry.unit

// Main header bar: the app logo, the header actions and, when an enterprise config is present,
// the enterprise details.
@Composable
fun MainHeaderBar(selfUpdateViewModel: SelfUpdateViewModel) {
  val accountManager = LocalAccountManager.current
  val uriHandler = LocalUriHandler.current
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val settingsManager = LocalSettingsManager.current
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // Reading .value of these collected states in the body below ties recomposition to changes in
  // settings and the enterprise config.
  val settings = settingsManager.settings.collectAsState()
  val enterpriseConfig = enterpriseConfigManager.solidConfig.collectAsState()

  val enterpriseAccountProvider = accountManager.enterprise
  // The auth state, active account and update states are handed to the helpers as State holders
  // rather than read here.
  val enterpriseAuthState = enterpriseAccountProvider.authState.collectAsState()
  val activeEnterpriseAccount = enterpriseAccountProvider.activeAccount.collectAsState()
  val checkingForUpdatesStatus = LocalApplicationManager.current.checkingForUpdates.collectAsState()
  val selfUpdateViewState = selfUpdateViewModel.state.collectAsState()
  // Emitted before the TopAppBar so it sits above the bar in the enclosing layout.
  ViewTopSpacer()

  // The gateway flag controls three choices. It picks a transparent background or
  // HEADER_BACKGROUND, the inherited content colour or white, and a bottom padding of zero or
  // APP_VERTICAL_PADDING. For example, with gateway off the bar is white-on-header-background with
  // vertical padding at the bottom.
  TopAppBar(
    modifier = Modifier.height(6.unit),
    backgroundColor = if (settings.value.internal.gateway) Color.Transparent else HEADER_BACKGROUND,
    contentColor = if (settings.value.internal.gateway) LocalContentColor.current else Color.White,
    elevation = 0.unit,
    contentPadding = PaddingValues(0.dp, 0.dp, 0.dp, if (settings.value.internal.gateway) 0.dp else APP_VERTICAL_PADDING)
  ) {

    Column(Modifier.fillMaxWidth()) {
      Row(
        modifier = Modifier
          .padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.dp)
          .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
      ) {
        AppLogo()
        // weight(1f) lets this row take all the width left after the logo, and Arrangement.End
        // pushes the actions to the right edge.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
          // Gives the header actions full content alpha, whatever alpha the bar would otherwise
          // supply.
          CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
            mainHeaderBarActions(
              accountManager,
              selfUpdateViewModel,
              i18n,
              checkingForUpdatesStatus,
              selfUpdateViewState,
              statisticsManager,
              navigator
            )
          }
        }
      }

      // Gateway mode places the enterprise row inside the bar. The !! holds only because this same
      // condition has just checked that the config is non-null.
      if (settings.value.internal.gateway && enterpriseConfig.value != null) {
        CompositionLocalProvider(
          LocalTextStyle provides MaterialTheme.typography.body3,
        ) {
          mainHeaderBarEnterpriseRow(
            i18n, enterpriseConfig.value!!, enterpriseAuthState, activeEnterpriseAccount, uriHandler,
            enterpriseAccountProvider
          )
        }
      }
    }
  }

  // Uses the same condition as the in-bar enterprise row, so the gap below the bar appears only
  // when that row was drawn.
  if (settings.value.internal.gateway && enterpriseConfig.value != null) {
    Spacer(Modifier.height(1.unit))
  }

  // let captures the non-null config, so no !! is needed. With a config, exactly one of the two
  // enterprise placements renders, chosen by the gateway flag. Without a config, neither renders.
  enterpriseConfig.value?.let { config ->
    if (!settings.value.internal.gateway) {
      // Shares HEADER_BACKGROUND with the bar, so this row continues the bar visually, with a
      // bottom padding of 1.unit.
      Row(
        Modifier
          .background(HEADER_BACKGROUND)
          .fillMaxWidth()
          .padding(start = APP_HORIZONTAL_PADDING, top = 0.unit, end = APP_HORIZONTAL_PADDING, bottom = 1.unit),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The dark theme and white content colour keep the details legible on the dark header
        // background.
        CrystalTheme(dark = true) {
          CompositionLocalProvider(
            LocalTextStyle provides MaterialTheme.typography.body3,
            LocalContentColor provides Color.White
          ) {
            mainHeaderBarEnterpriseDetails(
              activeEnterpriseAccount,
              i18n,
              config,
              enterpriseAuthState,
              uriHandler,
              enterpriseAccountProvider
            )
          }
        }
      }
    }
  }
}

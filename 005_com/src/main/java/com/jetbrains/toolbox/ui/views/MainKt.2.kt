/*
 * Draws a compact top header that shows the app logo, an end area of controls and, when an
 * enterprise machine config exists, an extra machine row below. The enterprise config, enterprise
 * auth state, active enterprise account and current screen are collected from flows into Compose
 * state, so a change to any of them recomposes the header. The end area goes to
 * NarrowMainHeaderEnd and the machine row to NarrowMainHeaderMachine, each receiving the providers
 * and states read here from composition locals.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TopAppBar
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.body3

@Composable
fun NarrowMainHeader(selfUpdateViewModel: SelfUpdateViewModel, providerSelectorViewModel: ProviderSelectorViewModel) {
  val accountManager = LocalAccountManager.current
  val uriHandler = LocalUriHandler.current
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val i18n = LocalI18n.current
  val gateway = LocalGatewayIntegration.current
  // A null value means there is no enterprise config: the bar is then height-limited and the
  // machine row is skipped.
  val enterpriseConfigState = enterpriseConfigManager.config.collectAsState()
  val enterpriseAccountProvider = accountManager.enterprise
  val enterpriseAuthState = enterpriseAccountProvider.authState.collectAsState()
  val activeEnterpriseAccount = enterpriseAccountProvider.activeAccount.collectAsState()
  // The navigator's current-screen flow is passed down as State so the end area can react to
  // screen changes.
  val currentScreenState = LocalNavigator.current.current.collectAsState()

  // The positional arguments after the modifier give a transparent background, zero elevation and
  // empty content padding, so the only spacing is the inner row's 2.unit horizontal padding.
  TopAppBar(
    // Without an enterprise config the bar is limited to a fixed small height
    (if (enterpriseConfigState.value == null) {
      Modifier.height(6.unit)
    }
    else {
      Modifier
    }),
    Color.Transparent,
    contentColor = LocalContentColor.current,
    0.unit,
    PaddingValues()
  ) {
    Column(
      Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        Modifier.padding(horizontal = 2.unit).fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        AppLogoImage()
        // The weighted row takes all width left after the logo and right-aligns its content,
        // pinning the end controls to the far edge.
        Row(
          Modifier.weight(1f),
          horizontalArrangement = Arrangement.End,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // Forces full opacity for the end controls, overriding any content alpha inherited from
          // the app bar.
          CompositionLocalProvider(LocalContentAlpha provides 1f) {
            NarrowMainHeaderEnd(gateway, selfUpdateViewModel, providerSelectorViewModel, i18n, currentScreenState)
          }
        }
      }
      // Read once so the null check and the machineConfig lookup below use the same value.
      val enterpriseConfig = enterpriseConfigState.value

      // Runs only when both the config and its machineConfig are non-null; otherwise the column
      // holds just the logo row.
      enterpriseConfig?.machineConfig?.let {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
          // Receives State holders rather than plain values, so it reads them itself and stays
          // current; the full config state travels alongside the already unwrapped machine config.
          NarrowMainHeaderMachine(
            activeEnterpriseAccount,
            i18n,
            it,
            enterpriseAuthState,
            uriHandler,
            enterpriseAccountProvider,
            enterpriseConfigState
          )
        }
      }
    }
  }

}

/*
 * Builds the main window header from managers read out of composition locals, turning their
 * StateFlows into Compose state so any change to settings, enterprise config, auth state, active
 * account, update checking or self-update state recomposes it. A top app bar holds the logo on the
 * left and a right-aligned slot of header controls. The settings gateway flag decides the bar's
 * styling and where the enterprise details go. Those details are drawn only while the enterprise
 * config flow holds a non-null value, and they are handed to one of two slot composables depending
 * on that flag.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.ui.HEADER_BACKGROUND
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.manager.StatisticsManager

import org.jetbrains.crystal.theme.CrystalTheme
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.geometry.unit

// In gateway mode the bar is transparent and the enterprise details are shown inside it;
// otherwise they get their own row below the bar.
@Composable
fun MainHeaderBar(
    selfUpdateViewModel: SelfUpdateViewModel
) {
    // Composition locals can only be read during composition, so each one is captured here and
    // passed to the slot composables as a plain argument.
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val settingsManager = LocalSettingsManager.current
    val statisticsManager: StatisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // collectAsState keeps a subscription only while this composable stays in composition, and
    // reading each .value below is what ties recomposition to these flows.
    val settingsState = settingsManager.settings.collectAsState()
    val enterpriseConfigState = enterpriseConfigManager.solidConfig.collectAsState()

    // The auth state and active account are passed on as State holders rather than values, so the
    // slots read the current values themselves when they recompose.
    val enterpriseAccountProvider = accountManager.enterprise
    val enterpriseAuthState = enterpriseAccountProvider.authState.collectAsState()
    val activeAccount = enterpriseAccountProvider.activeAccount.collectAsState()
    val applicationManager = LocalApplicationManager.current
    val isCheckingForUpdates = applicationManager.checkingForUpdates.collectAsState()
    val selfUpdateViewState = selfUpdateViewModel.state.collectAsState()
    ViewTopSpacer()
    // Traced by the gateway flag: on gives a transparent background, the inherited
    // LocalContentColor and 0.dp bottom padding; off gives HEADER_BACKGROUND, white content and
    // APP_VERTICAL_PADDING at the bottom. Height is fixed at 6 units and elevation is 0, so no
    // shadow is drawn under the bar.
    TopAppBar(
        modifier = Modifier
            .height(6.unit),
        backgroundColor = if(settingsState.value.internal.gateway) Color.Transparent else HEADER_BACKGROUND,
        contentColor = if(settingsState.value.internal.gateway) LocalContentColor.current else Color.White,
        elevation = 0.unit,
        contentPadding = PaddingValues(
            0.dp,
            0.dp,
            0.dp,
            if (settingsState.value.internal.gateway) {
                0.dp
            } else APP_VERTICAL_PADDING
        )
    ) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Horizontal padding here is APP_HORIZONTAL_PADDING, the same value the enterprise row
            // below uses, so both rows share the same left and right edges.
            Row(
                modifier = Modifier
                    .padding(horizontal = APP_HORIZONTAL_PADDING)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppLogo()
                // weight(1f) gives this row all the width left after the logo, and Arrangement.End
                // pushes the controls to the right edge.
                Row(
                    modifier = Modifier
                        .weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End
                ) {
                    // Providing ContentAlpha.high draws the header controls at full opacity
                    // instead of any lower alpha inherited from above.
                    CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
                        mainHeaderBarSlot1(
                            accountManager,
                            selfUpdateViewModel,
                            i18n,
                            settingsState,
                            selfUpdateViewState,
                            isCheckingForUpdates,
                            statisticsManager,
                            navigator
                        )
                    }
                }
            }

            // The enterprise details appear inside the bar only in gateway mode. The let also
            // skips them when the config is null, leaving just the logo row.
            if (settingsState.value.internal.gateway) {
                enterpriseConfigState.value?.let { enterpriseConfigValue ->
                    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
                        mainHeaderBarSlot2(
                            i18n,
                            enterpriseConfigValue,
                            enterpriseAuthState,
                            activeAccount,
                            uriHandler,
                            enterpriseAccountProvider
                        )
                    }
                }
            }

        }
    }
    // This 1-unit gap appears only in the case where the details were drawn inside the bar,
    // mirroring the condition above.
    if (settingsState.value.internal.gateway && enterpriseConfigState.value != null) {
        Spacer(modifier = Modifier.height(1.unit))
    }
    // Outside gateway mode the details get their own full-width row. It reuses HEADER_BACKGROUND,
    // has no top padding and has 1 unit of bottom padding, so it reads as a continuation of the
    // bar.
    enterpriseConfigState.value?.let { enterpriseConfigValue ->
        if (!settingsState.value.internal.gateway) {

            Row(
                modifier = Modifier
                    .background(HEADER_BACKGROUND)
                    .fillMaxWidth()
                    .padding(
                        start = APP_HORIZONTAL_PADDING,
                        top = 0.unit,
                        end = APP_HORIZONTAL_PADDING,
                        bottom = 1.unit
                    ),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CrystalTheme(true) {
                    // White content color matches the bar's non-gateway content color, because
                    // this row sits on the same background.
                    CompositionLocalProvider(
                        LocalTextStyle provides MaterialTheme.typography.body3,
                        LocalContentColor provides Color.White
                    ) {
                        CrystalThemeSlot(
                            activeAccount,
                            i18n,
                            enterpriseConfigValue,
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

/*
 * Builds the main header: a top spacer, then a top app bar with the logo on the left and action
 * controls on the right, then an enterprise settings row that appears only while the enterprise
 * manager's config flow holds a non-null value. The managers and i18n come from composition locals
 * rather than parameters. Update-check status, enterprise config, enterprise auth state and active
 * account are flows read with collectAsState, so each new value recomposes the header. Their
 * current values are handed to headerBarActions and headerBarSettings, which draw the actual
 * controls.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.HEADER_BACKGROUND
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalUpdateManager
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.Navigator
import org.jetbrains.crystal.theme.CrystalTheme as JewelTheme
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.geometry.unit

/*
 * Main header bar with the app logo and actions, followed by an enterprise
 * settings row when an enterprise configuration is present.
 */
@Composable
fun MainHeaderBar(
    selfUpdates: UpdateInfo,
    navigator: Navigator,
    statisticsManager: StatisticsManager,
) {
    val accountManager = LocalAccountManager.current
    val osIntegrationManager = LocalOsIntegration.current
    val updateManager = LocalUpdateManager.current
    val applicationManager = LocalApplicationManager.current
    val checkingForUpdates = applicationManager.checkingForUpdates
    // Reading statusForUpdatesState.value inside the action row means only that scope needs to
    // recompose when the update-check status changes.
    val statusForUpdatesState = checkingForUpdates.collectAsState()
    val enterpriseManager = LocalEnterpriseConfigManager.current
    val i18n = LocalI18n.current

    val finalConfig = enterpriseManager.solidConfig
    // Its value decides whether the enterprise row below the app bar is drawn at all.
    val finalConfigState = finalConfig.collectAsState()

    ViewTopSpacer()

    TopAppBar(
        modifier = Modifier.height(6.unit),
        backgroundColor = HEADER_BACKGROUND,
        contentColor = Color.White,
        elevation = 0.unit,
        contentPadding = PaddingValues(0.dp, 0.dp, 0.dp, APP_VERTICAL_PADDING),
    ) {
        // Captured in the app bar's scope and passed to headerBarActions as the text style for the
        // actions.
        val topAppBarTextStyle: TextStyle = MaterialTheme.typography.body2

        Row(
            modifier = Modifier.padding(start = APP_HORIZONTAL_PADDING),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo is fixed at 110 dp wide, and Dp.Unspecified leaves its height unconstrained
            // within the bar.
            val appLogo = painterResource("app-logo.svg")
            Image(
                painter = appLogo,
                contentDescription = "Toolbox",
                modifier = Modifier.size(110.dp, Dp.Unspecified),
            )
        }

        // weight(1f) gives this row all the width left after the logo row, and Arrangement.End
        // pushes the actions to its right edge.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(end = APP_HORIZONTAL_PADDING)
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            // The actions are drawn at ContentAlpha.high, whatever alpha the surrounding app bar
            // provides.
            CompositionLocalProvider(
                LocalContentAlpha provides ContentAlpha.high,
            ) {
                headerBarActions(
                    accountManager,
                    selfUpdates,
                    i18n,
                    topAppBarTextStyle,
                    statusForUpdatesState.value,
                    updateManager,
                    statisticsManager,
                    navigator,
                )
            }
        }
    }

    // The enterprise provider's auth state and active account are collected even when no config is
    // present, so they are already current when the row appears.
    val enterpriseAccountProvider = accountManager.enterprise
    val enterpriseAuthState = enterpriseAccountProvider.authState.collectAsState()
    val enterpriseAccountState = enterpriseAccountProvider.activeAccount.collectAsState()

    // When the config is null, nothing is drawn below the app bar. Sharing HEADER_BACKGROUND lets
    // this row read as part of the header. It has a bottom padding and no top padding.
    finalConfigState.value?.let { config ->
        Row(
            modifier = Modifier
                .background(
                    HEADER_BACKGROUND
                )
                .fillMaxWidth()
                .padding(
                    start = APP_HORIZONTAL_PADDING,
                    top = 0.unit,
                    end = APP_HORIZONTAL_PADDING,
                    bottom = 1.unit,
                ),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Dark theme, white content color and the body3 text style apply only to the
            // enterprise settings inside this row.
            JewelTheme(isDark = true) {
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.body3,
                    LocalContentColor provides Color.White,
                ) {
                    // Receives the current values of the collected states, so a new auth state or
                    // active account recomposes the settings with fresh values.
                    headerBarSettings(
                        i18n,
                        config,
                        enterpriseAuthState.value,
                        enterpriseAccountState.value,
                        accountManager,
                        osIntegrationManager,
                        enterpriseAccountProvider,
                    )
                }
            }
        }
    }
}

/*
 * Builds the main window's header: a top bar holding the logo and the action buttons, plus an
 * enterprise account strip that appears only while an enterprise configuration is present. Every
 * input comes from composition locals or from flows collected as Compose state, so the header
 * recomposes when the enterprise config, auth state, active account, refresh status or self-update
 * state changes. The gatewayIntegration flag picks one of two layouts. With it, the bar is
 * transparent, keeps the inherited content color and places the account row inside the bar.
 * Without it, the bar uses HEADER_BACKGROUND with white content and draws the account row below
 * the bar on the same background.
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
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.HEADER_BACKGROUND
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.theme.CrystalTheme
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.geometry.unit

/**
 * Takes only the self-update view model as a parameter; everything else it needs is read from
 * composition locals, so it must be called inside a composition that provides all of those locals.
 */
@Composable
fun MainHeaderBar(
    selfUpdateViewModel: SelfUpdateViewModel
) {
    val accountManager: AccountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val enterpriseConfigManager: EnterpriseConfigManager =
        LocalEnterpriseConfigManager.current
    val statisticsManager: StatisticsManager = LocalStatisticsManager.current
    val navigator: Navigator = LocalNavigator.current
    val i18n: I18n = LocalI18n.current
    val gatewayIntegration = LocalGatewayIntegration.current
    // A null value means there is no enterprise configuration, which hides both account rows and
    // the extra spacer below.
    val enterpriseConfig = enterpriseConfigManager.solidConfig.collectAsState()
    val enterpriseAccountManager = accountManager.enterprise
    // The auth state and the active account are forwarded as State holders rather than unwrapped
    // values, and only the account composables receive them.
    val authState = enterpriseAccountManager.authState.collectAsState()
    val activeEnterpriseAccount = enterpriseAccountManager.activeAccount.collectAsState()
    val applicationsRefresher = LocalApplicationsRefresher.current
    // The refresh status and the self-update state are collected here and forwarded to the header
    // actions along with the view model.
    val applicationsRefresherState = applicationsRefresher.status.collectAsState()
    val selfUpdateState = selfUpdateViewModel.state.collectAsState()
    // Puts the shared top spacer above the bar in both layouts.
    ViewTopSpacer()
    // The bar has a fixed height of 6 units and zero elevation, so it casts no shadow onto the
    // content below.
    TopAppBar(
        modifier = Modifier.height(6.unit),
        backgroundColor = if (gatewayIntegration) {
            Color.Transparent
        } else {
            HEADER_BACKGROUND
        },
        contentColor = if (gatewayIntegration) {
            LocalContentColor.current
        } else {
            Color.White
        },
        elevation = 0.unit,
        contentPadding = PaddingValues(
            start = 0.dp, top = 0.dp, end = 0.dp, bottom = if (gatewayIntegration) {
                0.dp
            } else {
                APP_VERTICAL_PADDING
            }
        ),
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = APP_HORIZONTAL_PADDING),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AppLogo()
                    // weight(1f) makes this row fill whatever width the logo leaves, and
                    // Arrangement.End then pushes the actions against the right edge.
                    Row(
                        modifier = Modifier.weight(1.0f),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Forces full content alpha so the actions keep full opacity even if an
                        // enclosing scope lowered LocalContentAlpha.
                        CompositionLocalProvider(
                            LocalContentAlpha provides ContentAlpha.high,
                        ) {
                            MainHeaderBarActions(
                                accountManager = accountManager,
                                selfUpdateViewModel = selfUpdateViewModel,
                                i18n = i18n,
                                gatewayIntegration = gatewayIntegration,
                                selfUpdateState = selfUpdateState,
                                applicationsRefresherState = applicationsRefresherState,
                                statisticsManager = statisticsManager,
                                navigator = navigator
                            )
                        }
                    }
                }
                // Gateway layout: the account row goes inside the bar's column, under the logo
                // row, and only when a config is present.
                if (gatewayIntegration) {
                    enterpriseConfig.value?.let {
                        CompositionLocalProvider(
                            LocalTextStyle provides MaterialTheme.typography.body3
                        ) {
                            MainHeaderBarAccount(
                                i18n = i18n,
                                config = it,
                                authState = authState,
                                activeEnterpriseAccount = activeEnterpriseAccount,
                                uriHandler = uriHandler,
                                enterpriseAccountManager = enterpriseAccountManager
                            )
                        }
                    }
                }
            }
        }
    )
    // Adds 1 unit of space after the bar only when the gateway layout actually showed an account
    // row inside it.
    if (gatewayIntegration && enterpriseConfig.value != null) {
        Spacer(Modifier.height(1.unit))
    }
    // Standalone layout: when a config exists, the account row is drawn outside the bar with the
    // same background, so the two read as one header block. Its bottom padding of 1 unit closes
    // that block.
    enterpriseConfig.value?.let {
        if (!gatewayIntegration) {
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
                // CrystalTheme is called with true, and the text color is then set to white
                // explicitly, so the text stays white on HEADER_BACKGROUND whatever that theme
                // supplies.
                CrystalTheme(true) {
                    val textColor = Color.White
                    CompositionLocalProvider(
                        LocalTextStyle provides MaterialTheme.typography.body3,
                        LocalContentColor provides textColor
                    ) {
                        // Takes the same account inputs as MainHeaderBarAccount but renders them
                        // under the white, body3 text settings set just above.
                        MainHeaderBarThemeContent(
                            activeEnterpriseAccount = activeEnterpriseAccount,
                            i18n = i18n,
                            config = it,
                            authState = authState,
                            uriHandler = uriHandler,
                            enterpriseAccountManager = enterpriseAccountManager
                        )
                    }
                }
            }
        }
    }
}

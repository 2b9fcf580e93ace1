/*
 * Builds the main window's header in Compose: a logo row with the header actions, an optional
 * machine-configuration block, and two warning banners below it. MainHeaderBar takes its managers
 * from composition locals and turns their state flows into Compose state with collectAsState, so
 * any change to the config, the accounts, the refresh status or self-update state recomposes the
 * header. The collected values are passed as plain arguments to MainHeaderActions and
 * MachineConfigInfo. The banners depend on the expiry of the active JetBrains and enterprise
 * accounts. The dismissal of the second banner is kept only in remembered state, so it resets if
 * MainHeaderBar leaves composition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.body3

/**
 * Draws the side logo SVG at a fixed height of 64 dp; contentDescription is null, so accessibility
 * services treat it as decorative.
 */
@Composable
private fun AppLogoImage() {
    HorizontalZebra(1.5.unit, Modifier.padding(1.unit), Alignment.CenterVertically) {
        Image(
            painter = painterResource("mainWindow/app_logo_side.svg"),
            contentDescription = null,
            modifier = Modifier.height(64.dp),
        )
    }
}

/**
 * Emits several sibling nodes rather than one root: a top spacer, the app bar, a gap and two
 * banners, so the caller's layout decides how they stack.
 */
@Composable
fun MainHeaderBar(selfUpdateViewModel: SelfUpdateViewModel) {
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // A null enterprise config both shrinks the bar to a fixed height and hides the machine-config
    // block below.
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
    val accountJbaProvider = accountManager.jba
    val accountEnterpriseProvider = accountManager.enterprise
    val activeJbaAccount by accountJbaProvider.activeAccount.collectAsState()
    val activeEnterpriseAccount by accountEnterpriseProvider.activeAccount.collectAsState()
    val enterpriseAccountProvider = accountManager.enterprise
    // Kept as a State object rather than a delegate; its value is read only where
    // MachineConfigInfo is called.
    val enterpriseAuthState = enterpriseAccountProvider.authState.collectAsState()
    val refreshStatus by LocalApplicationsRefresher.current.status.collectAsState()
    val selfUpdates by selfUpdateViewModel.state.collectAsState()

    ViewTopSpacer()

    // Without an enterprise config the bar is held at 6 units tall; with one, no height is set
    // here, which leaves room for the machine-config block.
    TopAppBar(
        modifier = if (enterpriseConfig == null) Modifier.height(6.unit) else Modifier,
        backgroundColor = Color.Transparent,
        contentColor = LocalContentColor.current,
        elevation = 0.unit,
        contentPadding = PaddingValues(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 2.unit).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppLogoImage()

                // weight(1f) gives this row all the width left after the logo, and End arrangement
                // pins the actions to the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Forces full content alpha for the actions, whatever alpha the enclosing bar
                    // provides.
                    CompositionLocalProvider(LocalContentAlpha provides 1.0f) {
                        MainHeaderActions(
                            selfUpdateViewModel,
                            i18n,
                            refreshStatus,
                            selfUpdates,
                            statisticsManager,
                            navigator,
                        )
                    }
                }
            }

            // Shown only when both the config and its machineConfig are non-null. The block uses
            // body3 text style.
            enterpriseConfig?.machineConfig?.let { actualConfig ->
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
                    MachineConfigInfo(
                        i18n,
                        actualConfig,
                        enterpriseAuthState.value,
                        activeEnterpriseAccount,
                        uriHandler,
                        enterpriseAccountProvider,
                        enterpriseConfig,
                    )
                }
            }
        }
    }

    // Separates the bar from the banners beneath it by the app's standard vertical padding.
    Spacer(modifier = Modifier.height(APP_VERTICAL_PADDING))

    // Visible only when an active JetBrains account exists and has expired. A missing account
    // gives false, so no banner appears.
    DynamicWarningMessage(
        activeJbaAccount?.expired ?: false,
        Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit),
    ) {
        // On a click on the [url] tag, a login event is first logged through the statistics
        // logger. Then the URI returned by initiateLogin is opened in the browser.
        TaggedText(
            i18n.tr("Your session has expired. Please [url]log in[/url] again."),
            onUrlClick = {
                statisticsManager.logger.log(
                    Fus.Counters.UI.jetBrainsAccount,
                    FusEnums.UIAction.LOGIN,
                    FusEnums.UIGenerator.MOUSE,
                )
                uriHandler.openUri(accountJbaProvider.initiateLogin())
            },
        )
    }

    // Starts true and survives recompositions via remember. Clicking "Got it" sets it to false,
    // which hides the banner until this composable is composed afresh.
    var overriddenAuthGotItState by remember { mutableStateOf(true) }
    // Shown until dismissed while there is no valid enterprise account and the authorization is overridden.
    val shouldDisplayOverriddenAuthNotification =
        overriddenAuthGotItState && activeEnterpriseAccount?.expired != false && enterpriseConfig.isOverriddenAuth
    // The expired != false test is true both for a missing account (null) and for an expired one
    // (true); only a present, unexpired account (false) hides the banner. For example, with no
    // enterprise account, an overridden-auth config and no dismissal yet, the banner shows.
    DynamicWarningMessage(
        shouldDisplayOverriddenAuthNotification,
        Modifier
            .padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
            .testTag("overriddenAuthNotification"),
    ) {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(i18n.tr("The authorization token provided by your company has expired. Please contact your administrator to resolve the issue. Until then, the Toolbox App will be unable to fetch new updates for you."))
            }

            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                // The remembered lambda keeps the same onClick instance across recompositions.
                // Clicking it clears the flag, which turns shouldDisplayOverriddenAuthNotification
                // false.
                Link(i18n.tr("Got it"), onClick = remember { { overriddenAuthGotItState = false } })
            }
        }
    }
}

/*
 * Builds the main screen's header in Compose and the session-expiry warning below it.
 * MainHeaderBar reads managers and the navigator from composition locals and collects their flows
 * as state. It passes that state to HeaderActions, which draws the refresh, self-update and
 * settings buttons. It also passes state to EnterpriseStatus, which shows enterprise login
 * progress and contact details only when an enterprise config with a machine config exists. The
 * private icon properties at the end supply the refresh and warning icons that HeaderActions uses.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.body3
import androidx.compose.runtime.State

// Header bar of the main screen: app logo, header actions, the enterprise status
// and the warning shown when the JetBrains Account session has expired.
@Composable
fun MainHeaderBar(selfUpdateViewModel: SelfUpdateViewModel) {
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // A null config means no enterprise setup: the bar then gets a fixed height and
    // EnterpriseStatus is skipped.
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
    val accountProvider = accountManager.jba
    val activeAccount by accountProvider.activeAccount.collectAsState()
    val enterpriseAccountProvider = accountManager.enterprise
    // These stay as State objects rather than delegated values, so the children they are passed to
    // read .value themselves.
    val enterpriseAuthState = enterpriseAccountProvider.authState.collectAsState()
    val activeEnterpriseAccount = enterpriseAccountProvider.activeAccount.collectAsState()
    val refreshStatus = LocalApplicationsRefresher.current.status.collectAsState()
    val selfUpdates = selfUpdateViewModel.state.collectAsState()

    ViewTopSpacer()
    // With no enterprise config the bar is pinned to unit(6). Otherwise it has no height modifier,
    // so it grows to fit the enterprise rows. The transparent background and zero elevation let it
    // blend into the screen.
    TopAppBar(
        modifier = if (enterpriseConfig == null) Modifier.height(unit(6)) else Modifier,
        backgroundColor = Color.Transparent,
        contentColor = LocalContentColor.current,
        elevation = unit(0),
        contentPadding = PaddingValues(),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(horizontal = unit(2)).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppLogoImage()
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Content alpha is set to 1 for the actions row. The disabled icons in
                    // HeaderActions read LocalContentAlpha.current, so they see this value unless
                    // something closer overrides it.
                    CompositionLocalProvider(LocalContentAlpha provides 1f) {
                        HeaderActions(selfUpdateViewModel, i18n, refreshStatus, selfUpdates, statisticsManager, navigator)
                    }
                }
            }
            // Both the config and its machineConfig must be non-null. The enterprise block uses
            // the smaller body3 text style.
            enterpriseConfig?.machineConfig?.let { machineConfig ->
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
                    EnterpriseStatus(
                        activeEnterpriseAccount.value,
                        i18n,
                        machineConfig,
                        enterpriseAuthState,
                        uriHandler,
                        enterpriseAccountProvider
                    )
                }
            }
        }
    }
    Spacer(Modifier.height(APP_VERTICAL_PADDING))
    // The warning shows only when an active account exists and is expired. A null account counts
    // as not expired, so nothing is shown.
    DynamicWarningMessage(
        activeAccount?.expired ?: false,
        Modifier.padding(start = unit(1), end = unit(1), bottom = unit(1)),
    ) {
        // Clicking the tagged link logs a FUS login event first, then opens the URI returned by
        // initiateLogin in the browser.
        TaggedText(
            i18n.tr("Your session has expired. Please [url]log in[/url] again."),
            onUrlClicked = {
                statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.LOGIN, FusEnums.UIGenerator.MOUSE)
                uriHandler.openUri(accountProvider.initiateLogin())
            }
        )
    }
}

/**
 * Shows the enterprise login state and a login or logout button, then a divider and a row with who
 * manages the tools and a support contact link.
 */
@Composable
private fun EnterpriseStatus(
    user: User?,
    i18n: I18n,
    machineConfig: TbeMachineConfig,
    enterpriseAuthState: State<ToolboxEnterpriseAccountProvider.EnterpriseAuthState?>,
    uriHandler: UriHandler,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
) {
    Column(
        Modifier.fillMaxWidth().padding(start = APP_HORIZONTAL_PADDING - 4.dp),
        verticalArrangement = Arrangement.spacedBy(APP_VERTICAL_PADDING)
    ) {
        if (user == null) {
            // With no user, the text depends on the auth state. Any state other than the three
            // listed shows nothing here, though the button below still appears.
            when (enterpriseAuthState.value) {
                ToolboxEnterpriseAccountProvider.EnterpriseAuthState.NotInitialized -> {
                    Text(machineConfig.loginToTextInstruction)
                    // login() is called from composition itself, so it runs on every composition
                    // that sees NotInitialized.
                    enterpriseAccountProvider.login()
                }
                ToolboxEnterpriseAccountProvider.EnterpriseAuthState.Waiting -> {
                    Text(i18n.tr("Please continue login in your browser, or login with another account"))
                }
                ToolboxEnterpriseAccountProvider.EnterpriseAuthState.Failed -> {
                    // The [url] tag marks the clickable word, and clicking it retries login.
                    TaggedText(
                        i18n.tr("We haven’t been able to log you in. Please, try [url]again[/url] or contact your IT department."),
                        onUrlClicked = { _ -> enterpriseAccountProvider.login() }
                    )
                }
                else -> {}
            }
        } else {
            // The name and email are joined as "name (email)" and substituted into the
            // placeholder.
            Text(i18n.tr("You are connected to Toolbox Enterprise as {{NAME_EMAIL}}", mapOf("NAME_EMAIL" to (user.name + " (" + user.email + ")"))))
        }
        Row {
            // One button toggles on user presence. Without a user it reads "Fetch configuration"
            // and calls login(). With a user it reads "Log out" and calls logout(false).
            ToolboxButton(if (user == null) i18n.tr("Fetch configuration") else i18n.tr("Log out"), true, {
                if (user == null) {
                    enterpriseAccountProvider.login()
                } else {
                    enterpriseAccountProvider.logout(false)
                }
            })
        }
    }

    AppDivider(1f, APP_HORIZONTAL_PADDING)

    Row(
        Modifier.fillMaxWidth().padding(horizontal = APP_HORIZONTAL_PADDING),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(i18n.tr("Tools are provided and managed by {{MANAGED_BY}} IT department.", mapOf("MANAGED_BY" to machineConfig.managedBy)), style = MaterialTheme.typography.body3)
        // The support email text is made clickable through withUrls. The click lambda gets the
        // matched text as its receiver and opens it with the UriHandler.
        Text(AnnotatedString(i18n.tr("Having problems? Contact {{SUPPORT}}.", mapOf("SUPPORT" to machineConfig.supportEmail))).withUrls(machineConfig.supportEmail) { uriHandler.openUri(this) }, style = MaterialTheme.typography.body3)
    }
}

/**
 * Draws the header's right-hand controls: the refresh status or refresh button, the self-update
 * button with its state tooltip, and the settings button.
 */
@Composable
private fun HeaderActions(
    selfUpdateViewModel: SelfUpdateViewModel,
    i18n: I18n,
    refreshStatus: State<Status?>,
    updateState: State<SelfUpdateModel?>,
    statisticsManager: StatisticsManager,
    navigator: Navigator,
) {
    Row(Modifier.padding(start = APP_HORIZONTAL_PADDING), verticalAlignment = Alignment.CenterVertically) {
        // Computed once, before the refresh branch, because both the update button's enabled flag
        // and its tint use it.
        val updateAvailable = isUpdateAvailable(updateState)

        val refreshStatus = refreshStatus.value
        // While a refresh runs, a spinner replaces both the warning icon and the refresh button.
        if (isRefreshInProgress(refreshStatus)) {
            TbIndefiniteCircProgressIndicator(Modifier.size(unit(3)))
        } else {
            // The warning icon appears only when the last refresh ended in the ERROR phase. A null
            // status shows no warning.
            if (refreshStatus?.phase == StatusPhase.ERROR) {
                Icon(
                    icon = Icons.WarningSign,
                    modifier = Modifier.size(unit(3)),
                    contentDescription = i18n.tr("Refresh application update warning"),
                    tint = Colors.AlertsColors.Warning,
                    alpha = 0.75f,
                    tooltip = {
                        Text(i18n.tr("Could not refresh all tools’ updates because of some network error(s)"))
                    }
                )
            }
            // `!= false` makes a null update state count as refreshable. For example, null gives
            // null != false, which is true. A non-null state is refreshable only if an update is
            // prepared or Toolbox is up to date.
            val canRefresh = updateState.value?.let { isUpdatePrepared(it) || isUpToDate(it) } != false
            // The click logs the action, forces an update check, then resets ignored updates in a
            // GlobalScope coroutine. That coroutine is not tied to this composition and keeps
            // running if the header leaves the screen.
            IconButton(
                onClick = {
                    statisticsManager.logRefreshApps()
                    selfUpdateViewModel.forceCheck()
                    GlobalScope.launch {
                        selfUpdateViewModel.resetIgnored()
                    }
                },
                enabled = canRefresh
            ) {
                Icon(
                    icon = Icons.Refresh,
                    modifier = Modifier.size(unit(3)),
                    contentDescription = i18n.tr("Refresh applications info"),
                    alpha = if (canRefresh) 1f else LocalContentAlpha.current,
                    tint = LocalContentColor.current.takeIf { canRefresh } ?: Colors.SignatureColors.Secondary.copy(alpha = LocalContentAlpha.current),
                    tooltip = {
                        Text(
                            if (canRefresh)
                                i18n.tr("Refresh applications info")
                            else
                                i18n.tr("Couldn’t refresh applications info because of some network error(s)")
                        )
                    }
                )
            }
        }

        // The tooltip text follows the self-update state. The else branch covers null and any
        // other state as "update in progress".
        TooltipArea(tooltip = {
            Text(translateTime(i18n,
                when (updateState.value) {
                    is ToolboxUpToDate -> i18n.tr("Toolbox is up to date")
                    is ToolboxUpdateInstalled -> translateTime(i18n, i18n.tr("Close Toolbox to finish update"))
                    is ToolboxTransientStateUpdate -> {
                        // The explicit cast is needed because updateState.value is a property
                        // getter, so Kotlin cannot smart-cast it. Because this `when` is an
                        // expression, the two branches must cover every action value.
                        when ((updateState.value as ToolboxTransientStateUpdate).action) {
                            ToolboxTransientStateUpdateAction.ReadyToInstall -> i18n.tr("Update is ready to install")
                            ToolboxTransientStateUpdateAction.Installing -> i18n.tr("Update is being installed. Please wait.")
                        }
                    }
                    else -> translateTime(i18n, i18n.tr("Toolbox update in progress"))
                }
            ))
        }) {
            IconButton(
                onClick = { selfUpdateViewModel.performUpdateIfNeeded() },
                enabled = updateAvailable
            ) {
                Icon(
                    icon = Icons.DownloadUpdate,
                    modifier = Modifier.size(unit(3)),
                    contentDescription = i18n.tr("Download updates"),
                    alpha = if (updateAvailable) 1f else LocalContentAlpha.current,
                    tint = LocalContentColor.current.takeIf { updateAvailable } ?: Colors.SignatureColors.Secondary.copy(alpha = LocalContentAlpha.current),
                    badgeAlpha = if (updateState.value is ToolboxUpdateInstalled) 1f else 0f,
                )
            }
        }
        // Settings logs a FUS select event and then pushes the Settings screen on its Settings
        // tab.
        IconButton(onClick = {
            statisticsManager.logger.log(Fus.Counters.UI.settingsVision, FusEnums.UIAction.SELECT, FusEnums.UIGenerator.MOUSE)
            navigator.push(Settings(Settings.Tab.Settings))
        }) {
            Icon(
                icon = Icons.Settings,
                modifier = Modifier.size(unit(3)),
                contentDescription = i18n.tr("Settings"),
                tooltip = { Text(i18n.tr("Settings")) }
            )
        }
    }
}

/**
 * Composable getters that build the icon from a bundled SVG path, resolved through
 * Icons.pathsToVectors.
 */
private val Icon.Companion.Refresh: Icon
    @Composable
    get() = Icon(Icons.pathsToVectors, "icons/refresh.svg")

private val Icon.Companion.WarningSign: Icon
    @Composable
    get() = Icon(Icons.pathsToVectors, "icons/warning.svg")

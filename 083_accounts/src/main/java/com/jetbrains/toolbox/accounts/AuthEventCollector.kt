/*
 * Turns each authentication event taken from a flow into user-facing and logging side effects. The
 * event's provider is first mapped to a statistics account kind, and then the event subtype picks
 * the handling. A login writes a log line, may show the window according to the login config's
 * landing action, and records a login counter. Rejected and malformed-token events show error
 * notifications. Removing extra accounts shows a snackbar, and its secondary action opens a help
 * page.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.flow.FlowCollector

import org.tinylog.kotlin.Logger

private typealias FusAccount = FusEnums.Account

internal class AuthEventCollector(
    private val windowManager: WindowManager,
    private val statisticsManager: StatisticsManager,
    private val notifications: Notifications,
    private val i18n: I18n,
    private val snackbarManager: SnackbarManager,
    private val urlHandler: UrlHandler,
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        // Providers other than the JetBrains and Toolbox Enterprise ones map to null, and that
        // null later skips the login statistic.
        val fusAccount = when (value.provider) {
            is JetBrainsAccountProvider -> FusAccount.JBA
            is ToolboxEnterpriseAccountProvider -> FusAccount.TBE
            else -> null
        }
        when (value) {
            is AuthEvent.LoggedIn -> {
                Logger.info("Successfully logged in to ${value.provider.displayName} / ${value.account.id}")
                when (value.config.landingAction) {
                    AuthLandingAction.NONE -> Unit
                    AuthLandingAction.SHOW_WINDOW -> windowManager.showWindow()
                }
                // Login statistics are only recorded for known account providers
                if (fusAccount != null) {
                    // The login method is recorded as TOKEN when the config marks the login as
                    // manual and as URL otherwise, so manual=true gives TOKEN.
                    statisticsManager.logger.log(
                        Fus.Counters.Account.login,
                        fusAccount,
                        if (value.config.manual) FusEnums.LoginMethod.TOKEN else FusEnums.LoginMethod.URL
                    )
                }
            }
            is AuthEvent.LoggedOut -> {
                Logger.info("Logged out from ${value.provider.displayName} / ${value.account.id}")
            }
            is AuthEvent.Rejected -> {
                notifications.showErrorMessage(
                    i18n.tr("The authorization request was rejected, see logs for more details")
                )
            }
            is AuthEvent.MalformedToken -> notifications.showErrorMessage(i18n.tr("Malformed IDE authorization token"))
            is AuthEvent.ExtraAccountsRemoved -> {
                val snackbar = snackbarManager.accountsRemoved(value.activeAccount.email)
                // This suspends until the snackbar gives a result. Only the secondary action goes
                // on to open the page, and any other result just ends handling.
                val result = snackbarManager.showSnackbar(snackbar)
                if (result == SnackbarResult.SecondaryAction) {
                    urlHandler.openUrl(i18n.tr("https://sales.jetbrains.com/hc/en-gb/articles/7654171906706"))
                }
            }
        }
    }
}

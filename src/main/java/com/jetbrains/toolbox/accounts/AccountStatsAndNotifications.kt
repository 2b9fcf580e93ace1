/*
 * Turns account authentication events into log lines, user messages and usage statistics. The
 * class holds no state and has no methods: its init block launches one coroutine in the given
 * scope that collects the manager's event flow while that scope is active, so constructing it is
 * all that is needed. Each event is matched to a statistics account kind by provider type and then
 * handled by event type, while any other event is ignored.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIWindowManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

/**
 * The constructor parameters are not stored as properties; only the init lambda captures and uses
 * them.
 */
class AccountStatsAndNotifications(
    accountManager: AccountManager,
    statisticsManager: StatisticsManager,
    notifications: Notifications,
    snackbarManager: SnackbarManager,
    osIntegrationManager: OSIntegrationManager,
    i18n: I18n,
    uiWindowManager: UIWindowManager,
    coroutineScope: CoroutineScope
) {
    init {
        coroutineScope.launch {
            // Events are handled one at a time in this collector, so any time a handler takes to
            // return delays the handling of later events.
            accountManager.authEvent.collect { authEvent ->
                val fusAccount = when (authEvent.provider) {
                    is JetBrainsAccountProvider -> FusEnums.Account.JBA
                    is ToolboxEnterpriseAccountProvider -> FusEnums.Account.TBE
                    is SpaceAccountProvider -> FusEnums.Account.Space
                    else -> null
                }
                // A provider outside the three known types gives null, so no statistics are logged
                // for its logins.
                when (authEvent) {
                    is AuthEvent.LoggedIn -> {
                        Logger.info(
                            "Successfully logged in to ${authEvent.provider.displayName} / ${authEvent.account.id}"
                        )
                        // A manual Toolbox Enterprise login shows neither the window nor a snackbar
                        if (authEvent.account !is ToolboxEnterpriseAccount || !authEvent.config.manual) {
                            uiWindowManager.showWindow()
                            snackbarManager.showSnackbar(snackbarManager.inAppNotification(
                                i18n.tr("Successfully logged in to {{account}}", "account" to authEvent.provider.displayName)
                            ))
                        }
                        fusAccount?.let {
                            // The login method is recorded as TOKEN for a manual login and URL
                            // otherwise.
                            statisticsManager.logger.log(
                                Fus.Counters.Account.login,
                                it,
                                if (authEvent.config.manual) FusEnums.LoginMethod.TOKEN else FusEnums.LoginMethod.URL
                            )
                        }
                    }

                    is AuthEvent.LoggedOut -> {
                        Logger.info("Logged out from ${authEvent.provider.displayName} / ${authEvent.account.id}")
                        // Logouts use a notification message rather than a snackbar, and nothing
                        // is counted for them.
                        notifications.showInfoMessage(
                            i18n.tr("Successfully logged out from {{account}}", "account" to authEvent.provider.displayName)
                        )
                    }

                    is AuthEvent.Rejected -> notifications.showErrorMessage(
                        i18n.tr("The authorization request was rejected, see logs for more details")
                    )

                    is AuthEvent.MalformedToken -> notifications.showErrorMessage(
                        i18n.tr("Malformed IDE authorization token")
                    )

                    is AuthEvent.ExtraAccountsRemoved -> {
                        // The snackbar shows the email of the account that remains active.
                        when (snackbarManager.showSnackbar(snackbarManager.accountsRemoved(authEvent.activeAccount.email))) {
                            // Only the secondary action opens the help page; any other result does
                            // nothing.
                            SnackbarResult.SecondaryAction ->
                                osIntegrationManager.openUrl(i18n.tr("https://sales.jetbrains.com/hc/en-gb/articles/7654171906706"))

                            else -> {}
                        }
                    }

                    else -> {}
                }
            }
        }
    }
}

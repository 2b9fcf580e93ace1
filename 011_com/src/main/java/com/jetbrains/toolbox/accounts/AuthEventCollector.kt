/*
 * Turns each authentication event from a flow into user-facing feedback and usage statistics. emit
 * first maps the event's provider to a statistics account kind, then branches on the event type.
 * Logins and logouts are logged and the user sees a window, snackbar or notification. Rejected or
 * malformed tokens show error messages. Removal of extra accounts shows a snackbar that can open a
 * help page.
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

import kotlinx.coroutines.flow.FlowCollector

import name.kropp.kotlinx.gettext.I18n

import org.tinylog.kotlin.Logger

class AuthEventCollector(
  private val uiWindowManager: UIWindowManager,
  private val snackbarManager: SnackbarManager,
  private val i18n: I18n,
  private val statisticsManager: StatisticsManager,
  private val notifications: Notifications,
  private val osIntegrationManager: OSIntegrationManager
) : FlowCollector<AuthEvent> {

  override suspend fun emit(value: AuthEvent) {
    // Providers other than these three map to null, so their logins are still logged and shown but
    // never counted in statistics.
    val fusMode = when (value.provider) {
      is JetBrainsAccountProvider -> FusEnums.Account.JBA
      is ToolboxEnterpriseAccountProvider -> FusEnums.Account.TBE
      is SpaceAccountProvider -> FusEnums.Account.Space
      else -> null
    }

    when (value) {
      is AuthEvent.LoggedIn -> {
        Logger.info("Successfully logged in to ${value.provider.displayName} / ${value.account.id}")

        // NONE does nothing visible, and SHOW_SNACKBAR opens the window before showing the
        // snackbar.
        when (value.config.landingAction) {
          AuthLandingAction.NONE -> Unit
          AuthLandingAction.SHOW_WINDOW -> uiWindowManager.showWindow()
          AuthLandingAction.SHOW_SNACKBAR -> {
            uiWindowManager.showWindow()
            snackbarManager.showSnackbar(
              snackbarManager.inAppNotification(
                i18n.tr(
                  "Successfully logged in to {{account}}",
                  "account" to value.provider.displayName
                )
              )
            )
          }
        }

        // Only login events are recorded in statistics; logouts and failures are not counted.
        if (fusMode != null) {
          // Example: a login with config.manual true is recorded as TOKEN, and any other login as
          // URL.
          statisticsManager.logger.log(
            Fus.Counters.Account.login,
            fusMode,
            if (value.config.manual) FusEnums.LoginMethod.TOKEN else FusEnums.LoginMethod.URL
          )
        }
      }

      is AuthEvent.LoggedOut -> {
        Logger.info("Logged out from ${value.provider.displayName} / ${value.account.id}")

        notifications.showInfoMessage(
          i18n.tr(
            "Successfully logged out from {{account}}",
            "account" to value.provider.displayName
          )
        )
      }

      is AuthEvent.Rejected -> {
        notifications.showErrorMessage(
          i18n.tr("The authorization request was rejected, see logs for more details")
        )
      }

      is AuthEvent.MalformedToken -> {
        notifications.showErrorMessage(
          i18n.tr("Malformed IDE authorization token")
        )
      }

      is AuthEvent.ExtraAccountsRemoved -> {
        // The snackbar's returned result decides what happens next, and only SecondaryAction opens
        // the page.
        val result = snackbarManager.showSnackbar(
          snackbarManager.accountsRemoved(
            baseAccountName = value.activeAccount.email,
          )
        )

        if (result == SnackbarResult.SecondaryAction) {
          // The address goes through i18n.tr, so a translation can supply a different page.
          osIntegrationManager.openUrl(
            url = i18n.tr("https://sales.jetbrains.com/hc/en-gb/articles/7654171906706")
          )
        }
      }
    }
  }
}

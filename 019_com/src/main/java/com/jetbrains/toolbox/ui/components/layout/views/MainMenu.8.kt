package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.decorations.LocalHighlightController

@Composable
private fun buildAccountMenuItems(
  account: Account,
  onOpenUrlRequest: (String) -> Unit,
  onCloseMenuRequest: () -> Unit,
): List<MenuItem> {
  // CompositionLocals can only be read during composition, so they are captured here for the click
  // handler.
  val highlightController = LocalHighlightController.current
  val statisticsManager = LocalStatisticsManager.current
  val settingsManager = LocalSettingsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // listOfNotNull drops the null branch, leaving only the factory item and separator.
  return listOfNotNull(
    AccountMenuItemFactory(account, onOpenUrlRequest, onOpenUrlRequest, onCloseMenuRequest),
    MenuSeparator(),
    // Anonymous and still-authenticating accounts get no account item
    when (account) {
      is Account.JetBrainsAnonymous -> null
      is Account.JetBrainsAuthenticating -> null
      else -> MenuItem(
        id = "ACCOUNT_MENU_ITEM",
        onClick = remember(statisticsManager, settingsManager, navigator, highlightController) {
          {
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
            }
            // Read at click time, so a changed setting applies without recomposing the menu.
            when (settingsManager.settings.value.internal.enableLicenseUI) {
              true -> navigator.navigate(Screen.RhizomeBacked("jba-screen"))
              false -> {
                // Only this path logs a second counter.
                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                }
                // Highlight is requested before navigating, so Settings opens with the Account
                // field marked.
                highlightController.request(FormFields.Account)
                navigator.navigate(Screen.Settings())
              }
            }
          }
        },
        icon = {
          Text(i18n.tr("Account"))
        },
      )
    },
  )
}

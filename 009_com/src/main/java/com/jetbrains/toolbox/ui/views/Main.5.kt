/*
 * Builds the main menu by reading managers from composition locals, assembling an account section
 * and a fixed section of menu items, and passing both to Menu. The account section depends on two
 * collected states, the enterprise connection flag and the active account, so the lists are
 * rebuilt whenever either changes. Most click handlers log a usage counter through the statistics
 * logger and then navigate, open the browser, check for updates or quit. Much of that work runs in
 * coroutines, so the click returns at once.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.icon.ExternalLink as externalLink

// Main application menu: account entry (hidden when connected to an enterprise
// configuration), updates, settings, about, FAQ and quit.
@Composable
fun MainMenu() {
  val jba = LocalAccountManager.current.jba
  val navigator = LocalNavigator.current
  val applicationManager = LocalApplicationManager.current
  val statisticsManager = LocalStatisticsManager.current
  val osIntegration = LocalOsIntegration.current
  val applicationWindow = LocalApplicationWindow.current
  val i18n = LocalI18n.current
  val coroutineScope = rememberCoroutineScope()

  // collectAsState makes the menu recompose when the account changes; null means nobody is logged
  // in and selects the login item below.
  val activeAccount = jba.activeAccount.collectAsState().value
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val isConnectedToEnterprise by enterpriseConfigManager.isConnected().collectAsState()

  // When connected, the list is empty, so neither the account item nor its delimiter appears;
  // otherwise it holds exactly two elements.
  val jbAccountMenuItems = if (isConnectedToEnterprise) {
    emptyList<MenuItem>()
  } else listOf(
    if (activeAccount == null) {
      MenuItem(
        onClick = {
          jba.launch {
            // Logging and login run in a coroutine launched from jba, while the navigation below
            // runs directly in the click, so the Account settings tab opens without waiting for
            // the login to finish.
            statisticsManager.logger.logVararg(Fus.Counters.login) {
              eventSource set Fus.Values.menu
            }
            // The browser opener is passed as a function reference, so the login flow opens its
            // page in the default browser.
            jba.login(osIntegration::openInDefaultBrowser)
          }
          navigator.navigate(Screen.Settings(activeTab = FormFields.Account, jumpToSection = true))
        },
        text = i18n.tr("Log in to Toolbox App using your default browser")
      ) {
        Row {
          Text(text = i18n.tr("Log in"))
          Spacer(modifier = Modifier.width(0.25.unit))
          Icon(org.jetbrains.crystal.icons.Icon.externalLink, contentDescription = null, modifier = Modifier.size(2.unit))
        }
      }
    } else {
      // A blank full name falls back to the email; for example, fullName "" and email "a@b" show
      // "a@b" in the item text.
      val userName = activeAccount.fullName.ifEmpty { activeAccount.email }

      MenuItem(
        onClick = {
          coroutineScope.launch(Dispatchers.IO) {
            statisticsManager.logger.logVararg(Fus.Counters.settings) {
              eventSource set Fus.Values.menuAccountInfo
            }

            // Unlike the login item, navigation here happens on the IO coroutine after the event
            // is logged.
            navigator.navigate(Screen.Settings(activeTab = FormFields.Account, jumpToSection = true))
          }
        },
        text = i18n.tr("{{fullName}}: you are currently logged in", "fullName" to userName)
      ) {
        AccountDropdownItem(activeAccount)
      }
    },
    MenuDelimiter()
  )

  val items = listOf(
    MenuItem(
      onClick = {
        applicationManager.launch {
          // The check runs in applicationManager's scope, not this composable's scope, and logs no
          // statistics event here.
          applicationManager.checkForUpdates()
        }
      },
      text = i18n.tr("Check for updates")
    ) {
      MenuItemWithHotkey(i18n.tr("Check for updates"), CheckForUpdates)
    },
    MenuItem(
      onClick = {
        coroutineScope.launch(Dispatchers.IO) {
          statisticsManager.logger.logVararg(Fus.Counters.settings) {
            eventSource set Fus.Values.menu
          }

          // Default arguments open Settings without selecting a tab or jumping to a section.
          navigator.navigate(Screen.Settings())
        }
      },
      text = i18n.tr("Settings")
    ) {
      MenuItemWithHotkey(i18n.tr("Settings"), NavigateToSettings)
    },
    MenuItem(
      text = i18n.tr("About"),
      onClick = {
        coroutineScope.launch(Dispatchers.IO) {
          // This item has no content lambda, so only its text is shown.
          statisticsManager.logger.logVararg(Fus.Counters.showAbout) {
            eventSource set Fus.Values.menu
          }
          navigator.navigate(Screen.About())
        }
      }
    ),
    MenuItem(
      onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
        }
        coroutineScope.launch(Dispatchers.IO) {
          // The statistics event above is logged synchronously in the click, with no event source,
          // before the browser opens on the IO dispatcher.
          osIntegration.openInDefaultBrowser("https://toolbox.example/help")
        }
      },
      text = i18n.tr("FAQ: open in the browser")
    ) {
      Row {
        Text(text = i18n.tr("FAQ"))
        Spacer(modifier = Modifier.width(0.25.unit))
        Icon(org.jetbrains.crystal.icons.Icon.externalLink, contentDescription = null, modifier = Modifier.size(2.unit))
      }
    },
    MenuDelimiter(),
    MenuItem(
      onClick = {
        // The window is hidden right away, before the shutdown work runs
        applicationWindow.window?.isVisible = false
        coroutineScope.launch {
          // This logging coroutine belongs to the remembered scope and is cancelled if the menu
          // leaves composition. Quit runs in applicationManager's scope, so it does not depend on
          // the menu staying composed.
          statisticsManager.logger.logVararg(Fus.Counters.systemLifeCycle) {
            eventSource set Fus.Values.systemLifeCycleMainMenuUserAction
          }
        }
        applicationManager.launch { applicationManager.quit() }
      },
      text = i18n.tr("Quit")
    ) {
      MenuItemWithHotkey(i18n.tr("Quit"), QuitApp)
    }
  )

  // Account items come first, followed by the fixed items.
  Menu(
    items = jbAccountMenuItems + items,
    rippleColor = rememberRipple(bounded = false, radius = 1.5.unit),
    tooltip = {
      TooltipArea(
        text = i18n.tr("{{appName}} menu", "appName" to "Toolbox App")
      ) {
        // The tooltip content receives the translated menu title as its parameter.
        Tooltip {
          Text(it)
        }
      }
    }
  )
}
